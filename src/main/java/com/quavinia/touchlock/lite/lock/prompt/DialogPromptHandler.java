/*
 * Chooses at most one prompt to show when a lock starts, launches it, and returns true if
 * something was started. Checks run in a fixed priority: forced upgrade, then the advanced-lock
 * hint, then new-feature hints gated on lock count and a stored timestamp, then guides for
 * screen-scope locks keyed on the foreground package. Many hints clear their own preference flag
 * so they appear once. A launched feature hint also pushes forward the timestamp that
 * UnlockHintAdDecider reads before its lower-priority hints.
 */
package com.quavinia.touchlock.lite.lock.prompt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.quavinia.touchlock.lite.AppUpgradeHelper;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.UserGuideActivity;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.dialog.ImageDialogActivity;
import com.quavinia.touchlock.lite.lock.LockSession;

public class DialogPromptHandler extends PromptBase {
    public DialogPromptHandler(Context context, LockSession lockState, Intent intent, AppUpgradeHelper app) {
        super(context, lockState, intent, app);
    }

    public boolean showPendingDialog() {
        // Check with priority.

        Intent uiIntent = null;

        // (1) Show upgrade dialog in high priority.
        if (TextUtils.equals("upgrade_with_function_disabled", app.getUpgradeState())) {
            // An upgrade state of exactly upgrade_with_function_disabled returns before any other
            // check, so no later hint can appear while it holds.
            uiIntent = app.createUpgradeIntent(context, true);
            TouchLockCommons.startActivitySafely(context, uiIntent);
            return true;
        }

        // (2) Show advanced lock hint.
        boolean shouldShowDialog = prefs.getBoolean("toggle_show_advanced_lock_info_dialog");
        // This flag is not cleared here, so the hint repeats on every lock while the preference
        // stays true.
        if (shouldShowDialog) {
            uiIntent = new Intent("action_advanced_lock_hint",
                    null,
                    context, BasicDialogActivity.class);
            TouchLockCommons.startActivitySafely(context, uiIntent);
            return true;
        }

        // The feature-hint block below needs at least one recorded lock and a current time past
        // the stored recommend timestamp; failing either skips straight to the screen-scope
        // guides.
        long lockedTimes = prefs.getLongOrZero("lockedTimes");
        // The intent action serves as the data Uri of each feature-hint dialog and as the source
        // passed to the user guide.
        String source = intent.getAction();
        // Limit opportunity.
        if (0 < lockedTimes && System.currentTimeMillis()
                > RemoteConfigManager.getInstance().getPreferenceStore()
                .getLong("timestamp_to_show_prelock_recommend_dialog")) {
            // (3) Show call protect hint.
            if (TouchLockCommons.isCallProtectSupported()) {
                // Defaults to true, so a missing preference allows the call-protect hint.
                boolean enabled = prefs.getBoolean("toggle_show_new_feature_call_protect_dialog",
                        true);
                if (!enabled) {
                    // Skip.
                } else {
                    long minLockTimesForCallProtect = prefs.getLongOrZero(
                            "count_minimum_lock_times_to_show_new_feature_call_protect_dialog");
                    String action = null;
                    // A minimum of zero, the value when it is unset, uses the first-time action,
                    // but only when the app is not up to date or exactly two locks were recorded.
                    // Any nonzero minimum switches to the second-time action once it is reached;
                    // for example, a minimum of 3 with 3 or more locks.
                    if (0 == minLockTimesForCallProtect) {
                        if (!TouchLockCommons.isUpToDate()
                                || 2 == lockedTimes)
                            action = "action_new_feature_call_protect_from_lock_first_time";
                    } else if (lockedTimes >= minLockTimesForCallProtect) {
                        action = "action_new_feature_call_protect_from_lock_second_time";
                    }
                    // isEmpty also covers null, so no intent is built when neither branch chose an
                    // action.
                    if (!TextUtils.isEmpty(action)) {
                        uiIntent = new Intent(action,
                                Uri.parse(source),
                                context, ImageDialogActivity.class);
                        uiIntent.setFlags(TouchLockCommons.getActivityFlags());
                    }
                }
            } else {
                // (5) Show soft-key pattern hint.
                if (TouchLockCommons.isAccessibilityWithoutNavBar()
                        && prefs.getBoolean("showLockSoftKeyDialog", true)) {
                    // The flag is cleared before the update check, so the soft-key hint is used up
                    // even when no intent is created.
                    prefs.putBoolean("showLockSoftKeyDialog", false);
                    if (TouchLockCommons.isUpdateRequired()) {
                        uiIntent = new Intent("action_new_feature_lock_soft_key",
                                Uri.parse(source),
                                context, ImageDialogActivity.class);
                        uiIntent.setFlags(TouchLockCommons.getActivityFlags());
                    }
                }

                // (6) Show touch-key pattern hint.
                if (TouchLockCommons.isVirtualKeyboardLockEnabled()
                        && prefs.getBoolean("showLockVirtualKeyDialog", true)) {
                    // This runs after the soft-key check and overwrites uiIntent, so when both
                    // qualify the virtual-key dialog is the one launched.
                    prefs.putBoolean("showLockVirtualKeyDialog", false);
                    if (TouchLockCommons.isUpdateRequired()) {
                        uiIntent = new Intent("action_new_feature_lock_virtual_key",
                                Uri.parse(source),
                                context, ImageDialogActivity.class);
                        uiIntent.setFlags(TouchLockCommons.getActivityFlags());
                    }
                }
            }
            // Hold off the unlock dialogs for one day.
            if (null != uiIntent) {
                // 86400000 ms is 24 hours. Until this time passes, UnlockHintAdDecider returns
                // null before reaching its lower-priority hints.
                prefs.putLong("timestamp_to_show_unlock_dialog",
                        System.currentTimeMillis() + 86400000L);
                TouchLockCommons.startActivitySafely(context, uiIntent);
                return true;
            }
        }

        // Per-app guides and the focus-detect dialog apply only to screen-scope locks.
        if (lockState.isScopeScreen()) {
            String foregroundPackage = lockState.getForegroundPackage();
            // Per-app guides are skipped on devices that use the legacy usage detection path.
            if (!TouchLockCommons.shouldUseLegacyUsageDetect()) {
                // (8) Notify user of Amazon & Netflix new user guide.
                if ("com.netflix.mediaclient".equals(foregroundPackage)
                        && prefs.getBoolean("showNetflixGuide270", true)) {
                    String url = RemoteConfigManager.getInstance().getRemoteConfig()
                            .getString("userGuideUrlNetflix");
                    // The show flag is cleared only once a URL exists, so an empty remote value
                    // leaves the guide pending for a later lock.
                    if (!TextUtils.isEmpty(url)) {
                        prefs.putBoolean("showNetflixGuide270", false);
                        TouchLockCommons.startActivitySafely(context,
                                UserGuideActivity.newIntent(context, source, url));
                        return true;
                    }
                }

                if ("com.amazon.avod.thirdpartyclient".equals(foregroundPackage)
                        && prefs.getBoolean("showAmazonVideoGuide", true)) {
                    String url = RemoteConfigManager.getInstance().getRemoteConfig()
                            .getString("userGuideUrlAmazonVideo");
                    if (!TextUtils.isEmpty(url)) {
                        prefs.putBoolean("showAmazonVideoGuide", false);
                        TouchLockCommons.startActivitySafely(context,
                                UserGuideActivity.newIntent(context, source, url));
                        return true;
                    }
                }
            }

            // (9) Notify user of focus detect via accessibility for Amazon & Netflix.
            if (TouchLockCommons.hasAccessibilityIntent()
                    && !TouchLockCommons.isAccessibilityServiceEnabled()
                    && prefs.getBoolean("toggleShowFocusDetectAppAccessibilityDialog", true)) {
                // Needs at least three recorded locks of the matching app; any other foreground
                // package leaves shouldShow false.
                boolean shouldShow = false;
                if ("com.netflix.mediaclient".equals(foregroundPackage)) {
                    long times = prefs.getLongOrZero("countLockNetflix");
                    if (3 <= times) {
                        shouldShow = true;
                    }
                } else if ("com.amazon.avod.thirdpartyclient".equals(foregroundPackage)) {
                    long times = prefs.getLongOrZero("countLockAmazon");
                    if (3 <= times) {
                        shouldShow = true;
                    }
                }
                if (shouldShow) {
                    // Cleared before launching, so the accessibility dialog is offered once.
                    prefs.putBoolean("toggleShowFocusDetectAppAccessibilityDialog", false);
                    BasicDialogActivity.startAccessibilityPermission(
                            context,
                            "lock",
                            "hint_focus_detect_app");
                    return true;
                }
            }
        }

        // False means no prompt was started by this call.
        return false;
    }
}
