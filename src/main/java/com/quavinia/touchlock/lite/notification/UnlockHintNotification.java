/*
 * A silent, high-priority hint on the notifications channel that opens SettingsActivity with
 * extra_from set to mark this notification as the source. It uses the loudspeaker icon mask, and
 * its content string also serves as the subtext.
 */
package com.quavinia.touchlock.lite.notification;

import android.app.PendingIntent;
import android.content.Intent;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.setting.SettingsActivity;

class UnlockHintNotification extends BaseNotification {
    UnlockHintNotification() {
        Intent activityIntent = new Intent(context, SettingsActivity.class);
        activityIntent.putExtra("extra_from", "from_unlock_method_hint_notification");
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Extras do not count when PendingIntents are matched. This intent differs from the
        // countdown notification's intent to the same activity only in its extra, so the separate
        // request codes (2004 here, 2005 there) keep FLAG_UPDATE_CURRENT from overwriting one
        // intent's extra with the other's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2004, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        setTitle(context.getText(R.string.notification_setting_unlock_title));
        setContentText(context.getText(R.string.notification_setting_unlock_content));
        setContentIntent(pendingIntent);
        setSubText(R.string.notification_setting_unlock_content);
        setIconMask(R.drawable.notification_icon_mask_loudspeaker);
        setHighPriority();
        setSilent();
    }

    @Override
    String getChannelId() {
        return "channel_id_notifications";
    }
}
