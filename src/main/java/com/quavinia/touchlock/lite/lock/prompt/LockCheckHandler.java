/*
 * Decides whether a lock may start, launching an explanatory dialog and returning false at the
 * first blocking condition. The checks run in order: overlay permission, TalkBack touch
 * exploration, fingerprint unlock availability, auto-disabled features, soft-key locking without a
 * navigation bar, a recorded accessibility package, and finally a usage-access prompt for rescue
 * locks. True is returned only when none of them blocks.
 */
package com.quavinia.touchlock.lite.lock.prompt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import com.quavinia.touchlock.lite.AppUpgradeHelper;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.lock.LockSession;
import com.quavinia.touchlock.lite.setting.SettingHelper;

public class LockCheckHandler extends PromptBase {
    public LockCheckHandler(Context context, LockSession lockState, Intent intent, AppUpgradeHelper app) {
        super(context, lockState, intent, app);
    }

    // Check whether lock is valid to start.
    public boolean canLock(boolean isRescue) {
        Intent uiIntent;

        // Returns false only when the overlay permission dialog call itself reports true;
        // otherwise checking continues.
        if (TouchLockCommons.isKitKatOrLater()
                && !TouchLockCommons.canDrawOverlays()
                && TouchLockCommons.showOverlayPermissionDialog(context)) {
            return false;
        }

        // The TalkBack dialog is considered only when this remote flag is on and the remote link
        // is non-empty.
        boolean disableLockHintDialog =
                RemoteConfigManager.getInstance()
                        .getRemoteConfig()
                        .getBoolean("checkTalkBack");

        if (disableLockHintDialog && !TextUtils.isEmpty(
                RemoteConfigManager.getInstance()
                        .getRemoteConfig()
                        .getString("dialogTalkBackLink"))) {
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // Blocks only when accessibility is enabled together with touch exploration; a null
            // manager skips the check.
            if (accessibilityManager != null && accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled()) {
                uiIntent = new Intent("action_talk_back",
                        null,
                        context, BasicDialogActivity.class);
                uiIntent.setFlags(TouchLockCommons.getActivityFlags());
                TouchLockCommons.startActivitySafely(context, uiIntent);
                return false;
            }
        }

        if (TextUtils.equals("unlock_method_fingerprint",
                lockState.getUnlockMethod())) {
            String notifyTarget = null;
            boolean enableFingerprintUnlock = RemoteConfigManager.getInstance().getRemoteConfig()
                    .getBoolean("enableUnlockMethodFingerprint");
            // Remote disabling with an upgrade available is reported ahead of the
            // enrolled-fingerprint check, so at most one of the two dialogs shows.
            if (!enableFingerprintUnlock
                    && app.hasUpgrade()) {
                // Fingerprint unlock is disabled remotely via upgrade.
                notifyTarget = "action_fingerprints_disabled_lock";
            } else if (!TouchLockCommons.hasEnrolledFingerprints()) {
                // No enrolled fingerprints detected.
                notifyTarget = "action_no_enrolled_fingerprints";
            }
            if (!TextUtils.isEmpty(notifyTarget)) {
                uiIntent = new Intent(notifyTarget,
                        null,
                        context, BasicDialogActivity.class);
                uiIntent.setFlags(TouchLockCommons.getActivityFlags());
                TouchLockCommons.startActivitySafely(context, uiIntent);
                return false;
            }
        }

        // Any disabled feature at all blocks the lock, and the whole array is handed to the
        // auto-off dialog.
        int[] disabledFeatures = SettingHelper.collectDisabledFeatures();
        if (disabledFeatures.length > 0) {
            SettingHelper.showAutoOffDialog(context, "lock", disabledFeatures);
            return false;
        }

        // Blocks soft-key scope only when there is no navigation bar and the lock-home-key
        // preference is off.
        if (lockState.isScopeSoftKey()
                && !TouchLockCommons.hasNavigationBar()
                && !RemoteConfigManager.getInstance()
                .getPreferenceStore()
                .getBoolean("toggle_lock_home_key")) {
            // Cannot lock soft-key with settings disabled and non-existence of navigation bar.
            uiIntent = new Intent("action_setting_lock_home_key_disabled", null,
                    context, BasicDialogActivity.class);
            uiIntent.setFlags(TouchLockCommons.getActivityFlags());
            TouchLockCommons.startActivitySafely(context, uiIntent);
            return false;
        }

        // A recorded package that replaced the accessibility service blocks locking and routes to
        // the accessibility permission dialog.
        if (!TextUtils.isEmpty(RemoteConfigManager.getInstance().getPreferenceStore().getAccessibilityServicePackageName())) {
            BasicDialogActivity.startAccessibilityPermission(
                    context,
                    "lock",
                    "replaced_by_queen");
            return false;
        }

        // Applies only to rescue locks from quick access on API 26 or later, where usage access
        // can be requested but is not granted. It also needs more than two locks and the dialog
        // shown fewer than two times. For example, lockedTimes 3 with count 1 shows the dialog,
        // while lockedTimes 2 does not.
        if (isRescue
                && lockState.isQuickAccessSource()
                && Build.VERSION_CODES.O <= Build.VERSION.SDK_INT
                && TouchLockCommons.hasUsageAccessIntent()
                && !TouchLockCommons.hasUsageStatsPermission()
                && RemoteConfigManager.getInstance()
                .getPreferenceStore().getLongOrZero("lockedTimes") > 2
                && RemoteConfigManager.getInstance()
                .getPreferenceStore().getLongOrZero("count_dialog_app_usage_oreo") < 2) {
            BasicDialogActivity.startAppUsagePermission(
                    context,
                    Uri.parse(intent.getAction()),
                    "lock",
                    "oreo");
            return false;
        }
        return true;
    }
}
