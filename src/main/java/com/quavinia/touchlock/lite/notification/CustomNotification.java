/*
 * Builds a notification on the general notifications channel from values the caller supplies: icon
 * URL, icon mask, title, text, tap and delete intents, and switches for ongoing and high priority.
 * It is always marked silent and also enables the vibrate and sound flags, which build() turns
 * into defaults bits.
 */
package com.quavinia.touchlock.lite.notification;

import android.app.PendingIntent;
import android.text.TextUtils;

import com.quavinia.touchlock.lite.TouchLockCommons;

class CustomNotification extends BaseNotification {
    CustomNotification(String iconUrl, int iconMaskRes, String title,
                              String content, boolean enableOngoing, boolean enableHighPriority,
                              PendingIntent contentIntent, PendingIntent deleteIntent) {
        if (!TextUtils.isEmpty(iconUrl)) {
            // loadImageSync blocks until the image is loaded. If it returns null, the layout below
            // Android N uses the default icon.
            setLargeIcon(TouchLockCommons.initImageLoader(context).loadImageSync(iconUrl));
        }
        setIconMask(iconMaskRes);
        setTitle(title);
        setContentText(content);
        if (enableOngoing) {
            enableOngoing();
        }
        if (enableHighPriority) {
            setHighPriority();
        }
        setContentIntent(contentIntent);
        setDeleteIntent(deleteIntent);
        setSilent();
        enableVibrate();
        enableSound();
    }

    @Override
    String getChannelId() {
        return "channel_id_notifications";
    }
}
