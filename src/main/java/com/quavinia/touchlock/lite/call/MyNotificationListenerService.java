/*
 * Watches posted and removed notifications and checks each package and notification id against
 * ImProtectManager. A protected post sends "action_im_call" with the package, small icon id and
 * title to CallProtectIMService, and a protected removal sends "action_im_idle". Both are sent as
 * foreground-service starts.
 */
package com.quavinia.touchlock.lite.call;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.content.ContextCompat;

import com.quavinia.touchlock.lite.TouchLockCommons;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyNotificationListenerService extends NotificationListenerService {

    private void notifyImIdle() {
        ContextCompat.startForegroundService(this, new Intent("action_im_idle", null, this, CallProtectIMService.class));
    }

    private void forwardNotificationToIm(String packageName, int smallIconResId, String title) {
        // Call intents are sent only while this config flag is on; idle intents are sent
        // regardless of it.
        if (TouchLockCommons.isConfigFlagEnabled()) {
            Intent intent = new Intent("action_im_call", null, this, CallProtectIMService.class);
            intent.putExtra("extra_package_name", packageName);
            intent.putExtra("extra_small_icon_res_id", smallIconResId);
            intent.putExtra("extra_title", title);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        if (sbn != null) {
            String pkg = sbn.getPackageName();
            // The notification id is passed as the level that isProtected compares with the rule
            // value.
            int level = sbn.getId();
            if (ImProtectManager.getInstance().isProtected(pkg, level)) {
                Bundle extras = sbn.getNotification().extras;
                // Bundle.getInt gives 0 when the small-icon extra is absent, and the title may be
                // null.
                forwardNotificationToIm(pkg, extras.getInt(Notification.EXTRA_SMALL_ICON), extras.getString(Notification.EXTRA_TITLE));
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        if (sbn != null) {
            String pkg = sbn.getPackageName();
            int level = sbn.getId();
            if (ImProtectManager.getInstance().isProtected(pkg, level)) {
                notifyImIdle();
            }
        }
    }
}
