/*
 * Static helpers for the lock feature. Two methods compute margin fractions from the screen size
 * and the lock screen icon container size. Others send foreground-service intents to MainService.
 * tryUnlock decides how to unlock. It shows the pincode window, or sends ACTION_UNLOCK with the
 * source as data, or, with no current session, calls MainService.resetLock. It returns true only
 * when the pincode window was shown.
 */
package com.quavinia.touchlock.lite.lock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;

import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.MainService;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

public class LockUtils {

    public static float getHorizontalMargin1() {
        float iconSize = MainApplication.getInstance().getResources().getDimension(R.dimen.lock_screen_layout_icon_container_size);
        Point screenSize = TouchLockCommons.getScreenSize();
        // A fraction of the screen width. With width 1080 and icon 120: (1080 - 120) * 0.95 / 1080
        // ≈ 0.844.
        return (screenSize.x- iconSize) * getHorizontalRatio() / screenSize.x;
    }

    public static float getVerticalMargin1() {
        float iconSize = MainApplication.getInstance().getResources().getDimension(R.dimen.lock_screen_layout_icon_container_size);
        Point screenSize = TouchLockCommons.getScreenSize();
        // With height 1920 and icon 120: 1800 * 0.1 / 1920 ≈ 0.094.
        return (screenSize.y - iconSize) * getVerticalRatio() / screenSize.y;
    }

    public static float getHorizontalRatio() {
        return 0.95f;
    }

    public static float getVerticalRatio() {
        return 0.1f;
    }

    public static void sendServiceAction(String action) {
        Context context = MainApplication.getInstance();

        Intent intent = new Intent(action, null, context, MainService.class);
        // ContextCompat uses startForegroundService on API 26 and above and startService below
        // that.
        androidx.core.content.ContextCompat.startForegroundService(context, intent);
    }

    public static void sendPinModeAction(boolean pinned) {
        sendServiceAction(pinned ? "ACTION_PIN_MODE_PINNED" : "ACTION_PIN_MODE_CANCELED");
    }

    public static boolean unlock(String source) {
        // Always allows the pincode step; calling tryUnlock with false skips it.
        return tryUnlock(source, true);
    }

    public static boolean tryUnlock(String source, boolean withPincode) {
        LockSession lockSession = LockManager.getInstance().getCurrent();

        PreferenceStore pref = RemoteConfigManager.getInstance().getPreferenceStore();

        // With no current session, the lock is reset directly further down instead of through
        // ACTION_UNLOCK.
        boolean forceUnlocked = false;
        if (lockSession == null) {
            forceUnlocked = true;
        }

        boolean pincodeEnabled = false;
        if (lockSession != null) {
            // A pincode is considered only when withPincode is true and the profile is complete.
            // Otherwise pincodeEnabled stays false and the unlock is sent directly.
            if (withPincode && TouchLockCommons.isProfileComplete()) {
                // String.valueOf maps a null source to "null", which falls to the default
                // quick-tap toggle.
                switch (String.valueOf(source)) {
                    // The fingerprint backup source has its own toggle. The explicitly listed
                    // sources never ask for a pincode. Every other source follows the quick-tap
                    // toggle.
                    case "unlock_by_fingerprint_backup_unlock":
                        pincodeEnabled = pref.getBoolean("toggle_pincode_fingerprint");
                        break;

                    case "unlock_by_system_unpinned":
                        // skip pincode confirm
                        pincodeEnabled = false;
                        break;

                    case "unlock_by_lock_screen_layout_click":
                        pincodeEnabled = false;
                        break;

                    case "unlock_by_fingerprint":
                        pincodeEnabled = false;
                        break;

                    case "unlock_by_lock_screen_layout_soft_key_pattern":
                        pincodeEnabled = false;
                        break;

                    case "unlock_by_lock_screen_error_to_add_floating_window":
                        pincodeEnabled = false;
                        break;

                    case "unlock_by_lock_screen_no_permission_to_add_floating_window":
                        pincodeEnabled = false;
                        break;

                    default:
                        pincodeEnabled = pref.getBoolean("toggle_pincode_quick_tap");
                        break;
                }
            }

            // Returns true when the pincode window is shown; in that case no unlock intent is
            // sent.
            if (pincodeEnabled) {
                WindowLayoutHelper.showUnlockPincode(lockSession, source);
                return true;
            }

            Context context = MainApplication.getInstance();

            // A null source sends no data Uri. Otherwise the source becomes the data, for example
            // Uri.parse("unlock_by_fingerprint").
            Intent intent = new Intent("ACTION_UNLOCK", source == null ? null : Uri.parse(source), context, MainService.class);
            androidx.core.content.ContextCompat.startForegroundService(context, intent);
        }

        // True only when there was no session, so resetLock runs in place of ACTION_UNLOCK.
        if (forceUnlocked) {
            MainService.resetLock();
            AnalyticsLogger2.logEvent("force_unlocked", source, "");
        }

        // Returns false both after sending ACTION_UNLOCK and after a forced reset.
        return false;
    }
}
