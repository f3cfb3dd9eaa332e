/*
 * A silent, high-priority notification on the notifications channel that opens SettingsActivity
 * with extra_from marking the countdown notification as the source. Its title string also serves
 * as the subtext, and it uses the loudspeaker icon mask.
 */
package com.quavinia.touchlock.lite.notification;

import android.app.PendingIntent;
import android.content.Intent;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.setting.SettingsActivity;

class YoutubeCountdownNotification extends BaseNotification {
    YoutubeCountdownNotification() {
        Intent activityIntent = new Intent(context, SettingsActivity.class);
        activityIntent.putExtra("extra_from", "from_youtube_countdown_notification");
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 2005 keeps this PendingIntent separate from the unlock-hint notification's
        // intent, which targets the same activity with only a different extra. Without it,
        // FLAG_UPDATE_CURRENT would let one intent's extra replace the other's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2005, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        setTitle(context.getText(R.string.notification_setting_youtube_countdown_title));
        setContentText(context.getText(R.string.notification_setting_youtube_countdown_content));
        setContentIntent(pendingIntent);
        setSubText(R.string.notification_setting_youtube_countdown_title);
        setIconMask(R.drawable.notification_icon_mask_loudspeaker);
        setHighPriority();
        setSilent();
    }

    @Override
    String getChannelId() {
        return "channel_id_notifications";
    }
}
