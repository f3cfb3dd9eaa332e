/*
 * Builds a silent, high-priority hint that opens the call protect settings when tapped.
 */
package com.quavinia.touchlock.lite.notification;

import android.app.PendingIntent;
import android.content.Intent;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.setting.SettingsActivity;

class CallProtectHintNotification extends BaseNotification {
    CallProtectHintNotification() {
        // Request code 2007 stays apart from the other hints that open SettingsActivity.
        Intent activityIntent = new Intent(context, SettingsActivity.class);
        // NEW_TASK is needed because the activity starts from a notification, outside any task.
        // CLEAR_TOP brings an open SettingsActivity to the front instead of stacking another.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for pending intents on Android 12 and later. UPDATE_CURRENT
        // refreshes an existing pending intent that has this request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2007, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        setTitle(context.getText(R.string.settings_category_call_protect));
        setContentText(context.getText(R.string.settings_category_call_protect_description));
        setContentIntent(pendingIntent);
        setIconMask(R.drawable.notification_icon_mask_loudspeaker);
        setHighPriority();
        // It is marked high priority but posted silently, so it can rank high without a sound.
        setSilent();
    }

    @Override
    String getChannelId() {
        return "channel_id_notifications";
    }
}
