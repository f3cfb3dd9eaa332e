/*
 * Chooses what follows an unlock: an AdState whose reason names a hint dialog or notification to
 * show instead of an ad, an AdState whose reason rules the ad out, or null. getUnlockAd first
 * filters by lock mode and unlock source. It then tries a high-priority hint list through
 * dispatchHint, checks a remote flag and the timestamp that DialogPromptHandler pushes forward,
 * and finally tries a lower-priority list. The notification checks also post their notification to
 * the main handler, so running a check can have side effects.
 */
package com.quavinia.touchlock.lite.lock.prompt;

import android.content.Context;
import android.text.TextUtils;

import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.ad.AdState;
import com.quavinia.touchlock.lite.lock.LockSession;
import com.quavinia.touchlock.lite.notification.NotificationHelper;
import com.quavinia.touchlock.lite.notification.PermissionNotifier;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

public class UnlockHintAdDecider extends AdDecider {
    public UnlockHintAdDecider(Context context, LockSession session) {
        super(context, session);
    }

    /**
     * String.valueOf turns null into "null", which matches no case, so an unknown or null hint
     * yields false rather than an exception.
     */
    private boolean dispatchHint(String ad) {
        switch (String.valueOf(ad)) {
            case "unlock_ad_disabled_hint_dialog_accessibility_removed":
                return checkAccessibilityRemovedHint();
            case "unlock_ad_disabled_hint_dialog_accessibility_replaced":
                return checkAccessibilityReplacedHint();
            case "unlock_ad_disabled_hint_dialog_accessibility_fingerprint":
                return checkFingerprintHint();
            case "unlock_ad_disabled_hint_dialog_accessibility_new":
                return checkAccessibilityNewHint();
            case "unlock_ad_disabled_hint_notification_permission":
                return checkNotificationPermissionHint();
            case "unlock_ad_disabled_hint_notification_delay_lock":
                return checkDelayLockHint();
            case "unlock_ad_disabled_hint_notification_unlock_method":
                return checkUnlockMethodHint();
            case "unlock_ad_disabled_hint_dialog_facebook_share":
                return checkFacebookShareHint();
            case "unlock_ad_disabled_hint_dialog_new_feature_fingerprint":
                return checkNewFeatureFingerprintHint();
            case "unlock_ad_disabled_hint_dialog_score_purchased":
                return checkScorePurchasedHint();
            case "unlock_ad_disabled_hint_dialog_score_not_purchased":
                return checkScoreNotPurchasedHint();
            default:
                break;
        }
        return false;
    }

    /**
     * Applies only to fingerprint-method locks ended through the fingerprint backup unlock. Fewer
     * than two displays qualify at once. Otherwise the count is reset to zero once more than 30
     * days (2,592,000,000 ms) have passed since the last display. The count is read here but not
     * incremented.
     */
    private boolean checkFingerprintHint() {
        boolean lockViaFingerprint =
                TextUtils.equals("unlock_method_fingerprint",
                        lockState.getUnlockMethod())
                && TextUtils.equals("unlock_by_fingerprint_backup_unlock",
                        lockState.getUnlockSource());

        if (lockViaFingerprint) {
            PreferenceStore prefs = RemoteConfigManager.getInstance().getPreferenceStore();
            long times = prefs.getLongOrZero("count_display_times_unlock_dialog_accessibility_fingerprint");
            // Limiting to show most two times.
            if (2 > times) {
                return true;
            }
            long lastTime = prefs.getLong("timestamp_last_display_unlock_dialog_accessibility_fingerprint");
            // Reset if 30 days later.
            if (System.currentTimeMillis() - lastTime > 30 * 24 * 60 * 60000L) {   // 30 days.
                prefs.setLong("count_display_times_unlock_dialog_accessibility_fingerprint", 0L);
                return true;
            }
        }
        return false;
    }

    /**
     * For locks over 60 seconds when the accessibility service exists but is off and was never
     * enabled before; qualifies while the display count is below the remote limit.
     */
    private boolean checkAccessibilityNewHint() {
        boolean ret = false;
        if (lockState.getLockDurationSeconds() > 60
                && TouchLockCommons.hasAccessibilityIntent()
                && !TouchLockCommons.isAccessibilityServiceEnabled()
                && !prefs.getBoolean("everEnabledAccessibilityPermission", false)) {
            long times = prefs.getLongOrZero("display_times_accessibility_dialog_new");
            ret = times < remoteConfig.getLong("accessibilityDialogNewDisplayTimes");
        }
        return ret;
    }

    /**
     * Counterpart of the new-accessibility hint: the service was enabled at some point but is off
     * now, with its own display count and remote limit.
     */
    private boolean checkAccessibilityRemovedHint() {
        boolean ret = false;
        if (TouchLockCommons.hasAccessibilityIntent()
                && !TouchLockCommons.isAccessibilityServiceEnabled()
                && prefs.getBoolean("everEnabledAccessibilityPermission", false)) {
            long times = prefs.getLongOrZero("display_times_accessibility_dialog_removed");
            ret = times < remoteConfig.getLong("accessibilityDialogRemovedDisplayTimes");
        }
        return ret;
    }

    /**
     * Requires the service to be on, the previous package to be YouTube, and a different,
     * non-empty current package. A current package of this app or of the listed launcher package
     * is excluded.
     */
    private boolean checkAccessibilityReplacedHint() {
        boolean ret = false;
        if (TouchLockCommons.hasAccessibilityIntent()
                && TouchLockCommons.isAccessibilityServiceEnabled()) {
            String lastPackage = lockState.getLastPackage();
            String currentPackage = lockState.getCurrentPackage();
            boolean hasValidApps = !TextUtils.isEmpty(lastPackage)
                    && !TextUtils.isEmpty(currentPackage);
            boolean sameApp = TextUtils.equals(lastPackage, currentPackage);
            if (hasValidApps
                    && !sameApp
                    && TextUtils.equals("com.google.android.youtube", lastPackage)) {
                String[] filteredSources = {
                        "com.quavinia.touchlock.lite",
                        "com.sec.android.app.launcher"
                };
                for (String source : filteredSources) {
                    if (TextUtils.equals(source, currentPackage)) {
                        return false;
                    }
                }
                long times = prefs.getLongOrZero("display_times_reset_accessibility_dialog");
                ret = (times < remoteConfig.getLong("accessibilityDialogReplacedDisplayTimes"));
            }
        }
        return ret;
    }

    /**
     * Needs the share flag, at least five locks longer than a minute, and isSupported; with four
     * such locks it returns false.
     */
    private boolean checkFacebookShareHint() {
        boolean ret = false;
        boolean enabled = prefs.getBoolean("showShareToFacebookDialogOnUnlock", true);
        if (enabled) {
            long count = prefs.getLongOrZero("lockedTimesOverOneMinute");
            if (5 <= count) {
                ret = TouchLockCommons.isSupported();
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Offered only on devices with fingerprint hardware when the unlock method is not already
     * fingerprint, the new-feature flag is still set, the remote flag allows fingerprint unlock,
     * and at least two locks are recorded.
     */
    private boolean checkNewFeatureFingerprintHint() {
        boolean ret = false;
        boolean hasFingerprintHardware = TouchLockCommons.hasFingerprintHardware();
        if (hasFingerprintHardware) {
            boolean isViaFingerprint =
                    prefs.isUnlockMethodFingerprint();
            if (!isViaFingerprint) {
                boolean showNewFeature = prefs.getBoolean("showNewFeatureUnlockMethodFingerprint", true);
                if (showNewFeature) {
                    boolean fingerprintUnlockEnabled = remoteConfig.getBoolean("enableUnlockMethodFingerprint");
                    if (fingerprintUnlockEnabled) {
                        long times = prefs.getLongOrZero("lockedTimes");
                        ret = times >= 2;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Requires a lock over 60 seconds, no score dialog shown yet, and accessibility either
     * unavailable or enabled. An up-to-date app needs two long locks; otherwise one suffices.
     * After that, it needs either the remote all-packages flag or the same YouTube or YouTube Kids
     * package both before the lock and at unlock.
     */
    private boolean checkScoreNotPurchasedHint() {
        boolean ret = false;
        if (lockState.getLockDurationSeconds() > 60
                && 1 > prefs.getLongOrZero("display_times_score_dialog")
                && (!TouchLockCommons.hasAccessibilityIntent()
                || TouchLockCommons.isAccessibilityServiceEnabled())) {
            long count = prefs.getLongOrZero("lockedTimesOverOneMinute");
            int times = TouchLockCommons.isUpToDate() ? 2 : 1;
            if (times <= count) {
                if (remoteConfig.getBoolean("showScoreDialogForAllPackages")) {
                    ret = true;
                } else if (TextUtils.equals("com.google.android.youtube", lockState.getLastPackage())
                        && TextUtils.equals("com.google.android.youtube", lockState.getCurrentPackage())) {
                    ret = true;
                } else if (TextUtils.equals("com.google.android.apps.youtube.kids", lockState.getLastPackage())
                        && TextUtils.equals("com.google.android.apps.youtube.kids", lockState.getCurrentPackage())) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * A missing required count reads as zero, so with the toggle on, any lock count qualifies.
     */
    private boolean checkScorePurchasedHint() {
        boolean ret = false;
        if (TextUtils.equals(prefs.getToggleState("state_show_score_dialog_for_purchased_user"),
                "state_on")) {
            long lockTimes = prefs.getLongOrZero("lockedTimes");
            long requiredTimes = prefs.getLongOrZero("count_minimum_lock_times_to_show_score_dialog_for_purchased_user");
            ret = lockTimes >= requiredTimes;
        }
        return ret;
    }

    /**
     * Targets quick YouTube locks under four seconds when YouTube delay lock is off and the
     * notification flag is set. Two or more such short locks post the countdown hint 500 ms later
     * on the main handler, while this method returns true at once.
     */
    private boolean checkDelayLockHint() {
        boolean ret = false;
        if (lockState.getLockDurationSeconds() < 4
                && TextUtils.equals("com.google.android.youtube", lockState.getLastPackage())
                && TextUtils.equals("com.google.android.youtube", lockState.getCurrentPackage())
                && !prefs.isDelayLockYoutube()
                && prefs.getBoolean("showYouTubeCountdownSettingNotification", true)) {
            long lockTimes = prefs.getLongOrZero("lockedTimesLessThanThreeSecondsInYouTube");
            ret = lockTimes >= 2;
            if (ret) {
                MainApplication.getInstance()
                        .getMainHandler()
                        .postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.showYouTubeCountdownHint();
                            }
                        }, 500);
            }
        }
        return ret;
    }

    /**
     * PermissionNotifier decides the type from the packages and permission states; any result
     * other than "none" is shown after 500 ms and suppresses the ad.
     */
    private boolean checkNotificationPermissionHint() {
        boolean ret = false;
        // Final so that the runnable below can use it.
        final String notificationType = PermissionNotifier.checkNotification(
                prefs,
                lockState.getLastPackage(),
                lockState.getCurrentPackage(),
                TouchLockCommons.hasAccessibilityIntent(),
                TouchLockCommons.isAccessibilityServiceEnabled(),
                TouchLockCommons.hasUsageAccessIntent(),
                TouchLockCommons.hasUsageStatsPermission());
        if (!TextUtils.equals("none", notificationType)) {
            ret = true;
            MainApplication.getInstance()
                    .getMainHandler()
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NotificationHelper.showPermissionNotification(notificationType);
                        }
                    }, 500);
        }
        return ret;
    }

    /**
     * Needs a lock over 60 seconds, the settings notification flag and quick-tap unlock; the
     * notification is posted after 500 ms.
     */
    private boolean checkUnlockMethodHint() {
        boolean ret =
                lockState.getLockDurationSeconds() > 60
                        && prefs.getBoolean("showSettingsNotification", true)
                        && prefs.isUnlockMethodQuickTap();

        if (ret) {
            MainApplication.getInstance()
                    .getMainHandler()
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NotificationHelper.showSettingsNotification();
                        }
                    }, 500);
        }
        return ret;
    }

    @Override
    public AdState getUnlockAd() {
        if (lockState.isMethodEnabled()) {
            // Guide mode, don't show unlock ad.
            return AdState.create("unlock_ad_disabled_guide_mode");
        }
        // A lock started from the pre-lock dialog never gets an ad or a hint.
        if (lockState.isViaDialog()) {
            return AdState.create("unlock_ad_disabled_lock_via_pre_lock_dialog");
        }
        // Screen-off and phone-call unlocks share one reason; a null source becomes "null" and
        // falls through to the hints.
        switch (String.valueOf(lockState.getUnlockSource())) {
            case "unlock_by_screen_off":
                // Fall through to phone calls.
            case "unlock_by_phone_calls":
                return AdState.create("unlock_ad_disabled_unlock_with_seaweed_hint");
            case "unlock_by_lock_screen_layout_soft_key_pattern":
                return AdState.create("unlock_ad_disabled_unlock_by_soft_key_pattern");
            case "unlock_by_lock_screen_layout_click":
                return AdState.create("unlock_ad_disabled_unlock_by_layout_click");
            case "unlock_by_lock_screen_error_to_add_floating_window":
                return AdState.create("unlock_ad_disabled_unlock_by_lock_screen_error_to_add_floating_window");
            case "unlock_by_lock_screen_no_permission_to_add_floating_window":
                return AdState.create("unlock_ad_disabled_unlock_by_lock_screen_no_permission_to_add_floating_window");
            default:
                break;
        }

        // Order is priority: the first check returning true wins and later checks never run, so
        // their notifications are not posted.
        String[] unlockHints = {
                "unlock_ad_disabled_hint_dialog_accessibility_removed",
                "unlock_ad_disabled_hint_dialog_accessibility_new",
                "unlock_ad_disabled_hint_dialog_accessibility_fingerprint",
                "unlock_ad_disabled_hint_notification_permission",
                "unlock_ad_disabled_hint_dialog_accessibility_replaced",
                "unlock_ad_disabled_hint_notification_unlock_method",
                "unlock_ad_disabled_hint_notification_delay_lock",
        };
        for (String hint : unlockHints) {
            if (dispatchHint(hint)) {
                return AdState.create(hint);
            }
        }

        // Checked after the list above, so the fingerprint hint can claim this unlock first.
        if (TextUtils.equals("unlock_by_fingerprint_backup_unlock", lockState.getUnlockSource())) {
            return AdState.create("unlock_ad_disabled_unlock_by_fingerprint_backup_unlock");
        }

        boolean enableTouchLockAd = RemoteConfigManager.getInstance().getRemoteConfig()
                .getBoolean("enableTouchLockAd");
        // Null here means neither ad nor hint. That holds while the remote flag is off or until
        // the timestamp set by DialogPromptHandler has passed.
        if (!enableTouchLockAd || System.currentTimeMillis() <=
                prefs.getLong("timestamp_to_show_unlock_dialog")) {
            return null;
        }

        // Tried only once that gate passes, again in the listed order.
        String[] lessShowHints = {
                "unlock_ad_disabled_hint_dialog_new_feature_fingerprint",
                "unlock_ad_disabled_hint_dialog_score_purchased",
                "unlock_ad_disabled_hint_dialog_score_not_purchased",
                "unlock_ad_disabled_hint_dialog_facebook_share",
        };
        for (String hint : lessShowHints) {
            if (dispatchHint(hint)) {
                return AdState.create(hint);
            }
        }

        // No hint qualified, so null is returned, as for the gate above.
        return null;
    }
}
