/*
 * Watches on a background thread for one permission ("accessibility", "notification" or
 * "app_usage") to become granted, then reports the result. startWatcher cancels the watcher held
 * in the static field before starting a new one, so only the latest watcher reports. The thread
 * polls about every 100 ms for up to 15 seconds. It then posts a LockInfo event whose label is the
 * source, whose key is the permission name and whose hidden flag holds the result. It also stores
 * the accessibility result and, when a screen name is given, logs an analytics event.
 */
package com.quavinia.touchlock.lite.setting;

import android.text.TextUtils;

import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.lock.event.LockInfo;
import com.quavinia.touchlock.lite.tianue.QueenIntentHandler;

import org.greenrobot.eventbus.EventBus;

public class PermissionMonitor {

    /**
     * One polling run; cancelled is the only stop signal, since interruptions are swallowed in the
     * loop.
     */
    private static class PermissionWatcherThread extends Thread {
        String source;
        String permission;
        boolean cancelled;
        String screen;

        PermissionWatcherThread(String source, String permission, String screen) {
            this.source = source;
            this.permission = permission;
            this.screen = screen;
        }

        /**
         * Any other permission name returns false, so the loop runs the full 15 seconds and
         * reports false.
         */
        private boolean isPermissionEnabled() {
            switch (permission) {
                case "accessibility":
                    return TouchLockCommons.hasAccessibilityIntent() && TouchLockCommons.isAccessibilityServiceEnabled();
                case "notification":
                    return TouchLockCommons.hasCallBlockerInstalled() && TouchLockCommons.isOwnPackageListed();
                case "app_usage":
                    return TouchLockCommons.hasUsageAccessIntent() && TouchLockCommons.hasUsageStatsPermission();
            }
            return false;
        }

        void cancel() {
            cancelled = true;
        }

        public void run() {
            // With an empty source or permission the thread ends at once and posts nothing.
            if (TextUtils.isEmpty(source) || TextUtils.isEmpty(permission) || cancelled) return;
            long t0 = System.currentTimeMillis();
            boolean enabled;

            // Poll for up to 15 seconds until the permission is granted or the watcher is cancelled
            do {
                // The check comes before the sleep, so a permission already granted exits after
                // one pass. Example: granted at 3.2 s, it is seen on roughly the 33rd pass; the
                // worst case is about 15 s plus one poll.
                enabled = isPermissionEnabled();
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    // ignore
                }
            } while (!enabled && System.currentTimeMillis() - t0 < 15000 && !cancelled);

            // A cancelled watcher posts and stores nothing, so a replaced watcher cannot report a
            // stale result after the newer one.
            if (!cancelled) {
                LockInfo info = new LockInfo();
                info.label = source;
                info.key = permission;
                // hidden carries whether the permission was granted; subscribers test it together
                // with key and label.
                info.hidden = enabled;
                EventBus.getDefault().post(info);

                switch (permission) {
                    case "accessibility":
                        // The last accessibility result is written even when it is false.
                        RemoteConfigManager.getInstance().getPreferenceStore().putBoolean("lastEnabledAccessibilityPermission", enabled);
                        if (enabled)
                            QueenIntentHandler.onAccessibilityEnabled();
                        break;
                }

                // Only "app_usage" and "accessibility" are logged, for example
                // "accessibility_home_enabled"; "notification" logs nothing.
                if (!TextUtils.isEmpty(screen)) {
                    switch (permission) {
                        case "app_usage":
                            AnalyticsLogger2.logEvent("Permission", "app_usage_" + screen + "_" + (!enabled ? "disabled" : "enabled"), "");
                            break;
                        case "accessibility":
                            AnalyticsLogger2.logEvent("Permission", "accessibility_" + screen + "_" + (!enabled ? "disabled" : "enabled"), "");
                            break;
                    }

                }
            }
        }
    }

    private static PermissionWatcherThread watcher;

    /**
     * Replaces any running watcher: the old one is only flagged, so it may finish its current
     * sleep, but it will post nothing.
     */
    static public void startWatcher(String source, String permission, String screen) {
        if (watcher != null) {
            watcher.cancel();
            watcher = null;
        }

        watcher = new PermissionWatcherThread(source, permission, screen);
        watcher.start();
    }
}
