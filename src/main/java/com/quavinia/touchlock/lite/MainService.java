/*
 * Runs as a started service that turns action-string intents into touch-lock sessions and unlocks.
 * onStart enters the foreground, then routes each action to one of three handlers:
 * handleLockIntent with a LockSession built for its source and scope, onPinModeChanged, or
 * unlockFromAction. handleLockIntent runs applyLockRequest, which claims the session in the
 * LockManager singleton and starts a countdown, a lock screen or a key overlay. Once that is
 * visible, lockForegroundApp starts fingerprint auth, the sensor and analytics on the same current
 * session. Overlay failures and countdown cancellations release that session, and resetLock also
 * posts CloseLayoutEvent on EventBus.
 */
package com.quavinia.touchlock.lite;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavinia.touchlock.lite.ad.AdState;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.base.BaseService;
import com.quavinia.touchlock.lite.billing.PurchaseManager;
import com.quavinia.touchlock.lite.billing.SubscriptionHelper;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.floatball.FloatBallManager;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.LockPolicy;
import com.quavinia.touchlock.lite.lock.LockScreenActivity;
import com.quavinia.touchlock.lite.lock.LockSession;
import com.quavinia.touchlock.lite.lock.event.CloseLayoutEvent;
import com.quavinia.touchlock.lite.lock.event.DelayState;
import com.quavinia.touchlock.lite.lock.event.PositionState;
import com.quavinia.touchlock.lite.lock.layout.CountdownLayout;
import com.quavinia.touchlock.lite.lock.layout.HideSystemBarLayoutCountdown;
import com.quavinia.touchlock.lite.lock.layout.HideSystemBarLayoutLockVirtualKey;
import com.quavinia.touchlock.lite.lock.layout.LockScreenLayout;
import com.quavinia.touchlock.lite.lock.layout.LockVirtualKeyQuickTapHintSeaweedLayout;
import com.quavinia.touchlock.lite.lock.prompt.AdDecider;
import com.quavinia.touchlock.lite.lock.prompt.DialogPromptHandler;
import com.quavinia.touchlock.lite.lock.prompt.LockCheckHandler;
import com.quavinia.touchlock.lite.lock.prompt.UnlockAdDecider;
import com.quavinia.touchlock.lite.lock.prompt.UnlockHintAdDecider;
import com.quavinia.touchlock.lite.notification.NotificationHelper;
import com.quavinia.touchlock.lite.remote.message.TopicManager;
import com.quavinia.touchlock.lite.setting.SettingHelper;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

import org.greenrobot.eventbus.EventBus;

public class MainService extends BaseService {

    /**
     * Outcome of applyLockRequest, read by handleLockIntent. clearLock makes it release the
     * LockManager session, and resetOverlay makes it refresh the main notification. For example, a
     * refused permission check returns (true, true), so both happen, while a lock that went ahead
     * returns (false, false).
     */
    static class LockResult {
        public boolean clearLock;
        public boolean resetOverlay;

        LockResult(boolean clearLock, boolean resetOverlay) {
            this.clearLock = clearLock;
            this.resetOverlay = resetOverlay;
        }
    }

    /**
     * Plays the lock button animation and reads the current session again only when the animation
     * ends, so a session released in the meantime gets nothing more. Otherwise it shows a
     * lock-state toast, adds the unlock hint for the method and scope, and calls lockForegroundApp
     * to start the lock itself.
     */
    private void playUnlockHintAnimation() {
        AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
            // Does nothing unless the session's method is enabled. Quick tap with virtual-key
            // scope adds the quick-tap hint overlay and starts it once added, and quick tap with
            // soft-key scope uses the helper's soft-key hint. Fingerprint shows the fingerprint
            // hint, and any other method string shows no hint.
            private void applyUnlockHint(LockSession lockSession) {
                if (lockSession.isMethodEnabled()) {
                    if (TextUtils.equals("unlock_method_quick_tap", lockSession.getUnlockMethod())) {
                        if (lockSession.isScopeVirtualKey()) {
                            TouchLockCommons.addOrReplaceOverlay(LockVirtualKeyQuickTapHintSeaweedLayout.inflate(LayoutInflater.from(MainService.this)), LockVirtualKeyQuickTapHintSeaweedLayout.getParams(), new TouchLockCommons.ViewAddOrReplaceCallback<LockVirtualKeyQuickTapHintSeaweedLayout>() {
                                @Override
                                public void onAdded(LockVirtualKeyQuickTapHintSeaweedLayout layout, WindowManager.LayoutParams layoutParams) {
                                    layout.start(false);
                                }
                            });
                        } else if (lockSession.isScopeSoftKey()) {
                            WindowLayoutHelper.showSoftKeyQuickTapHint(false);
                        }
                    } else if (TextUtils.equals("unlock_method_fingerprint", lockSession.getUnlockMethod())) {
                        WindowLayoutHelper.showFingerprintHintWithFlag(2, false, true);
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LockSession current = LockManager.getInstance().getCurrent();
                if (current != null) {
                    NotificationHelper.showLockStateToast(1, current.getUnlockPosition());
                    applyUnlockHint(current);
                    MainService.this.lockForegroundApp();
                }
            }
        };
        WindowLayoutHelper.showLockButtonAnimation(listener);
    }

    /**
     * Synchronized on the service, the same monitor as handleLockIntent. With no current session
     * it does nothing. A foreground package allowed in pin mode gets LockScreenActivity. Any other
     * gets a LockScreenLayout window overlay whose params come from the policy's tapToUnlock and
     * the session's acknowledged flag.
     */
    private synchronized void showLockScreen(int lockCount) {
        final LockSession current = LockManager.getInstance().getCurrent();
        if (current != null) {
            // lockCount is the count reported by the countdown's stop listener, or -1 when
            // showCountdownLock skips the countdown for a level-1 policy.
            current.setLockCount(lockCount);
            if (TouchLockCommons.isPackageAllowedInPinMode(current.getForegroundPackage())) {
                Intent activityIntent = new Intent(this, LockScreenActivity.class);
                activityIntent.setFlags(TouchLockCommons.getActivityFlags());
                TouchLockCommons.startActivitySafely(this, activityIntent);
            } else {
                TouchLockCommons.addOrReplaceOverlay(LockScreenLayout.create(LayoutInflater.from(this), current), LockScreenLayout.createWindowParams(current.getLockPolicy().tapToUnlock, current.isAcknowledged()), new TouchLockCommons.ViewAddOrReplaceCallback<LockScreenLayout>() {
                    @Override
                    public void onFailed(LockScreenLayout lockScreenLayout) {
                        // If the window cannot be added, the session claimed in applyLockRequest
                        // is released rather than left current with nothing on screen.
                        LockManager.getInstance().release();
                    }

                    @Override
                    public void onAdded(LockScreenLayout lockScreenLayout, WindowManager.LayoutParams layoutParams) {
                        // The unlock flow starts first. The system-bar hiding overlay is added
                        // only when a navigation bar exists. lockForegroundApp runs last, so
                        // fingerprint, sensor and analytics start only after the lock window is in
                        // place.
                        lockScreenLayout.startUnlockFlow();
                        if (TouchLockCommons.hasNavigationBar()) {
                            WindowLayoutHelper.showHideSystemBarLockScreen();
                        }
                        MainService.this.lockForegroundApp();
                    }
                });
            }
        }
    }

    /**
     * pinned true means pinning began and is treated as a lock. pinned false tears down overlays
     * and the session and refreshes the notification.
     */
    private void onPinModeChanged(boolean pinned) {
        if (pinned) {
            lockForegroundApp();
        } else {
            resetLock();
            NotificationHelper.refreshMainNotification();
        }
    }

    /**
     * Decides whether a lock request goes ahead and starts the first overlay for its scope. Checks
     * run in this order, and the first one that stops returns early: the remote official-version
     * toggle, a null session, no lock scope, a screen-off lock while the display is on, a failed
     * claim, LockCheckHandler, then consent and pending dialogs for quick-access sources. Only a
     * request that passes every check is dispatched by scope.
     */
    private LockResult applyLockRequest(Intent intent, LockSession lockSession) {
        // When this remote toggle is set, every lock request is diverted to the official-version
        // dialog in a new, cleared task. The main notification is cancelled, and (false, false)
        // keeps it cancelled instead of refreshing it.
        if (RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_show_official_version_dialog", false)) {
            Bundle bundle = new Bundle();
            bundle.putString("item_name", "official_version");
            FirebaseAnalytics.getInstance(MainService.this).logEvent("view_item", bundle);
            NotificationHelper.cancelMainNotification();
            Intent dialogIntent = new Intent("action_official_version", null, MainService.this, BasicDialogActivity.class);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            TouchLockCommons.startActivitySafely(MainService.this, dialogIntent);
            return new LockResult(false, false);
        } else if (lockSession == null) {
            return new LockResult(false, true);
        } else {
            if (!lockSession.hasLockScope()) {
                return new LockResult(false, true);
            }
            // A screen-off lock that arrives while the default display reports it is on is
            // dropped. Display.getState needs API 20, so older devices skip this check and lock
            // anyway.
            if (Build.VERSION.SDK_INT >= 20 && TextUtils.equals("lock_by_screen_off_event", lockSession.getLockSource())) {
                WindowManager windowManager = (WindowManager) getSystemService("window");
                // Display.STATE_ON
                if (windowManager != null && windowManager.getDefaultDisplay().getState() == 2) {
                    return new LockResult(false, true);
                }
            }
            // A failed claim returns (false, false), so handleLockIntent neither releases the
            // current session nor refreshes the notification.
            if (!LockManager.getInstance().tryClaim(lockSession)) {
                return new LockResult(false, false);
            }
            // The session is filled in only after the claim succeeds. The unlock method comes from
            // the stored fingerprint preference and the acknowledged flag from keepScreenOn. It
            // also records the top package and whether the request came through the pre-lock
            // dialog.
            PreferenceStore preferenceStore = RemoteConfigManager.getInstance().getPreferenceStore();
            lockSession.setUnlockMethod(preferenceStore.isUnlockMethodFingerprint() ? "unlock_method_fingerprint" : "unlock_method_quick_tap");
            lockSession.setAcknowledged(preferenceStore.getBoolean("keepScreenOn"));
            lockSession.setForegroundPackage(TopPackageDetector.getTopPackage(this).packageName);
            lockSession.setViaDialog(intent.getBooleanExtra("EXTRA_LOCK_VIA_PRE_LOCK_DIALOG", false));
            AppUpgradeHelper appUpgradeHelper = new AppUpgradeHelper();
            // The optional-permissions extra defaults to true. On refusal, both reminder
            // timestamps move a day ahead, and (true, true) releases the claimed session and
            // refreshes the notification.
            if (!new LockCheckHandler(this, lockSession, intent, appUpgradeHelper).canLock(intent.getBooleanExtra("EXTRA_CHECK_OPTIONAL_PERMISSIONS", true))) {
                scheduleLockReminders();
                return new LockResult(true, true);
            }
            if (lockSession.isQuickAccessSource()) {
                // A quick-access request whose unlock ad still needs consent opens the consent
                // dialog instead of locking, with the original action as the intent data. The
                // claim is released the same way.
                if (new UnlockAdDecider(this, lockSession).getUnlockAd().isConsentNeeded()) {
                    Intent buildIntent = new Intent("action_set_consent_status", Uri.parse(intent.getAction()), this, BasicDialogActivity.class);
                    buildIntent.setFlags(TouchLockCommons.getActivityFlags());
                    TouchLockCommons.startActivitySafely(this, buildIntent);
                    scheduleLockReminders();
                    return new LockResult(true, true);
                }
                // A pending dialog shown here also ends the request and releases the claim.
                if (new DialogPromptHandler(this, lockSession, intent, appUpgradeHelper).showPendingDialog()) {
                    return new LockResult(true, true);
                }
            }
            // Screen scope goes through the countdown, soft-key scope goes straight to the hint
            // animation, and virtual-key scope adds its system-bar overlay first.
            if (lockSession.isScopeScreen()) {
                showCountdownLock(lockSession.getLockPolicy());
            } else if (lockSession.isScopeSoftKey()) {
                startUnlockHint();
            } else if (lockSession.isScopeVirtualKey()) {
                showVirtualKeyLock();
            }
            return new LockResult(false, false);
        }
    }

    /**
     * Starts the active part of a lock once its overlay or animation is in place. It records the
     * locked package and start time, posts PositionState, starts fingerprint auth and registers
     * the sensor, then logs analytics. With no current session it tears everything down instead
     * and refreshes the notification. When feature 901 is on, the float ball is hidden here and
     * shown again by unlockFromAction.
     */
    private void lockForegroundApp() {
        if (SettingHelper.isFeatureEnabled(901)) {
            FloatBallManager.getInstance(getBaseContext()).hideBall();
        }
        LockSession current = LockManager.getInstance().getCurrent();
        if (current == null) {
            resetLock();
            NotificationHelper.refreshMainNotification();
            return;
        }
        current.setLastPackage(TopPackageDetector.getTopPackage(this).packageName);
        current.markLockStart();
        EventBus.getDefault().post(new PositionState());
        current.setNeedsDelayedReset(NotificationHelper.isMainNotificationEnabled());
        current.flagLockParameter();
        current.startFingerprintAuth();
        current.registerSensor();
        String lastPackage = current.getLastPackage();
        // Analytics run only for a non-empty package name, which becomes a user property and an
        // event. Two specific packages add their own event or topic subscription. The guide event
        // fires only for this app's own package while the first guide page flag is set.
        if (!TextUtils.isEmpty(lastPackage)) {
            FirebaseAnalytics.getInstance(MainApplication.getInstance()).setUserProperty("locked_package_name", lastPackage);
            AnalyticsLogger2.logEvent("V2_Window", "foreground_activity", lastPackage);
            if ("com.google.android.youtube".equals(lastPackage)) {
                if (current.hasLockedTimes()) {
                    AnalyticsLogger2.logEvent("V2_YouTubeCountdown", "click", "");
                }
            } else if ("com.nianticlabs.pokemongo".equals(lastPackage)) {
                TopicManager.subscribe("pokemon");
            } else if (getPackageName().equals(lastPackage) && RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("mainActivityGuidePageOneVisible", false)) {
                AnalyticsLogger2.logEvent("V2_Window", "guide_page_1_lock", "");
            }
        }
        new UnlockAdDecider(this, current).getUnlockAd();
        if (PurchaseManager.getMonthlyStatus() == 0) {
            SubscriptionHelper.onPurchaseHandled("lock");
        }
        reportPermissionStatus();
    }

    /**
     * Closes system dialogs for requests that came through them; a null session does nothing. A
     * non-empty unlock source takes precedence, and only the quick-setting unlock closes dialogs
     * then, without looking at the lock source. Otherwise, lock sources from the notification, its
     * icon or quick settings close them. handleLockIntent calls this before any unlock source is
     * set, and unlockFromAction calls it after setting one.
     */
    private void handleQuickSettingsLock(LockSession lockSession) {
        if (lockSession != null) {
            String lockSource = lockSession.getLockSource();
            String unlockSource = lockSession.getUnlockSource();
            if (!TextUtils.isEmpty(unlockSource)) {
                if (unlockSource.equals("unlock_by_quick_setting")) {
                    TouchLockCommons.closeSystemDialogs();
                }
            } else if (!TextUtils.isEmpty(lockSource)) {
                switch (lockSource) {
                    case "lock_by_notification_icon":
                    case "lock_by_notification":
                    case "lock_by_quick_settings":
                        TouchLockCommons.closeSystemDialogs();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Level 1 policies skip the countdown and show the lock screen with a count of -1. Otherwise
     * two overlays are chained: the system-bar hiding layout first, then the CountdownLayout,
     * which is added only in the first layout's onAdded, so the countdown never appears without
     * it. A failure at either step releases the session.
     */
    private void showCountdownLock(final LockPolicy lockPolicy) {
        if (1 == lockPolicy.level) {
            showLockScreen(-1);
            return;
        }
        TouchLockCommons.addOrReplaceOverlay(HideSystemBarLayoutCountdown.inflate(LayoutInflater.from(this)), HideSystemBarLayoutCountdown.getParams(), new TouchLockCommons.ViewAddOrReplaceCallback<HideSystemBarLayoutCountdown>() {
            @Override
            public void onFailed(HideSystemBarLayoutCountdown hideSystemBarLayoutCountdown) {
                LockManager.getInstance().release();
            }

            @Override
            public void onAdded(HideSystemBarLayoutCountdown hideSystemBarLayoutCountdown, WindowManager.LayoutParams layoutParams) {
                hideSystemBarLayoutCountdown.setTapToUnlock(lockPolicy.tapToUnlock);
                showCountdownOverlay();
            }

            void showCountdownOverlay() {
                TouchLockCommons.addOrReplaceOverlay(CountdownLayout.create(LayoutInflater.from(MainService.this), lockPolicy), CountdownLayout.getParams(), new TouchLockCommons.ViewAddOrReplaceCallback<CountdownLayout>() {
                    @Override
                    public void onFailed(CountdownLayout countdownLayout) {
                        LockManager.getInstance().release();
                    }

                    @Override
                    public void onAdded(CountdownLayout countdownLayout, WindowManager.LayoutParams layoutParams) {
                        countdownLayout.start(new CountdownLayout.StopListener() {
                            @Override
                            public void onStopped(int reason, int timeLeft) {
                                // Stop code 1 shows the lock screen with count timeLeft. Stop code 2
                                // cancels: toast, release, then refresh.
                                if (1 == reason) {
                                    showLockScreen(timeLeft);
                                } else if (2 == reason) {
                                    NotificationHelper.showLockStateToast(2, "top");
                                    LockManager.getInstance().release();
                                    NotificationHelper.refreshMainNotification();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Soft-key scope needs no overlay of its own, so it goes straight to the animation, whose end
     * calls lockForegroundApp.
     */
    private void startUnlockHint() {
        playUnlockHintAnimation();
    }

    /**
     * Adds the virtual-key system-bar overlay, binds it to the lock state, then plays the hint
     * animation. A failed add releases the session and skips the animation.
     */
    private void showVirtualKeyLock() {
        TouchLockCommons.addOrReplaceOverlay(HideSystemBarLayoutLockVirtualKey.inflate(LayoutInflater.from(this)), HideSystemBarLayoutLockVirtualKey.getParams(), new TouchLockCommons.ViewAddOrReplaceCallback<HideSystemBarLayoutLockVirtualKey>() {
            @Override
            public void onFailed(HideSystemBarLayoutLockVirtualKey hideSystemBarLayoutLockVirtualKey) {
                LockManager.getInstance().release();
            }

            @Override
            public void onAdded(HideSystemBarLayoutLockVirtualKey hideSystemBarLayoutLockVirtualKey, WindowManager.LayoutParams layoutParams) {
                hideSystemBarLayoutLockVirtualKey.bindLockState();
                MainService.this.playUnlockHintAnimation();
            }
        });
    }

    /**
     * Builds a PendingIntent that starts this service with action str and request code i. On API
     * 19 any matching PendingIntent is cancelled first, so a new one is created instead of the
     * existing match being reused.
     */
    public static PendingIntent createServicePendingIntent(Context context, int i, String str) {
        if (Build.VERSION.SDK_INT == 19) {
            PendingIntent.getService(context, i, new Intent(str, null, context, MainService.class), 201326592).cancel();
        }
        return PendingIntent.getService(context, i, new Intent(str, null, context, MainService.class), 201326592);
    }

    /**
     * Static, so other classes can call it without the service instance. It posts CloseLayoutEvent
     * on the default EventBus, calls WindowLayoutHelper.registerLayoutClasses, then releases the
     * session. It does not refresh the notification, so callers that need that do it afterwards.
     */
    public static void resetLock() {
        EventBus.getDefault().post(new CloseLayoutEvent());
        WindowLayoutHelper.registerLayoutClasses();
        LockManager.getInstance().release();
    }

    /**
     * Entry for every lock action. Dialogs are closed by lock source before the request is
     * applied. Release comes before the refresh, so the notification is rebuilt after the session
     * is gone.
     */
    private synchronized void handleLockIntent(Intent intent, LockSession lockSession) {
        handleQuickSettingsLock(lockSession);
        LockResult applyLockRequest = applyLockRequest(intent, lockSession);
        if (applyLockRequest.clearLock) {
            LockManager.getInstance().release();
        }
        if (applyLockRequest.resetOverlay) {
            NotificationHelper.refreshMainNotification();
        }
    }

    /**
     * source is the intent's data string and becomes the unlock source; it may be null. With no
     * current session this only resets.
     */
    private void unlockFromAction(String source) {
        // Ends the lock in order: stops timing and lock parameters, records the unlock source,
        // closes dialogs for that source, finishes fingerprint unlock and unregisters the sensor,
        // then notes the package now on top.
        LockSession current = LockManager.getInstance().getCurrent();
        if (current != null) {
            current.markLockEnd();
            current.clearLockParameter();
            current.setUnlockSource(source);
            handleQuickSettingsLock(current);
            current.completeFingerprintUnlock();
            current.unregisterSensor();
            current.setCurrentPackage(TopPackageDetector.getTopPackage(this).packageName);
            current.onLockChanged(TouchLockCommons.isLandscape());
            current.disableUnlockGuide();
            // The first decider that returns an ad state wins, and the service leaves the
            // foreground before any unlock page opens.
            AdState findLockDialog = findLockDialog(current);
            NotificationHelper.stopMainServiceForeground(this);
            PreferenceStore preferenceStore = RemoteConfigManager.getInstance().getPreferenceStore();
            // A floating-window error shows the overlay permission dialog and resets the lock, and
            // the steps below still run for this session.
            if (findLockDialog.isFloatingWindowError()) {
                TouchLockCommons.showOverlayPermissionDialog(this);
                resetLock();
                current.resetAfterDelay();
            }
            int monthlyStatus = PurchaseManager.getMonthlyStatus();
            // Subscribers may hide unlock pages by setting; others may spend a reward count.
            boolean hideUnlockPages = true;
            // With status -1 and a reward count of 3, pages are hidden and the count drops to 2.
            // With a count of 0, the loading layout shows instead. Statuses other than 1 and -1
            // never hide pages.
            boolean canHideUnlockPages = 1 == monthlyStatus ? preferenceStore.getBoolean("key_hide_unlock_pages") : -1 == monthlyStatus && preferenceStore.getLongOrZero("count_reward_hide_unlock_screen") > 0;
            if (!canHideUnlockPages) {
                hideUnlockPages = false;
            } else if (-1 == monthlyStatus) {
                preferenceStore.decrementLong("count_reward_hide_unlock_screen");
            }
            // Hiding resets the lock at once. Screen-off unlocks show the unlock animation for the
            // source, and others open the intent built from the chosen ad state plus a toast that
            // differs by monthly status. Not hiding shows the unlock loading layout and leaves the
            // session in place.
            if (hideUnlockPages) {
                resetLock();
                if (current.isScreenOffUnlock()) {
                    WindowLayoutHelper.showUnlockSeaweed(current.getUnlockSource());
                } else {
                    TouchLockCommons.startActivitySafely(this, findLockDialog.buildIntent(this, true));
                    if (1 == monthlyStatus) {
                        NotificationHelper.showLockStateToast(3, current.getUnlockPosition());
                    } else {
                        NotificationHelper.showLockStateToast(4, current.getUnlockPosition());
                    }
                }
                current.resetAfterDelay();
                current.recordUnlock();
            } else {
                WindowLayoutHelper.showUnlockLoading(current);
            }
            // Accessibility bookkeeping runs only when TouchLockCommons.hasAccessibilityIntent is
            // true. An enabled service records that it was ever on and clears the removal dialog
            // count. A service that was on at the previous unlock but is off now bumps the removal
            // counter and logs it; if that call returns 3, the event is remove_3. The current
            // state is stored last, so the next unlock compares against it.
            if (TouchLockCommons.hasAccessibilityIntent()) {
                boolean isAccessibilityServiceEnabled = TouchLockCommons.isAccessibilityServiceEnabled();
                if (isAccessibilityServiceEnabled) {
                    preferenceStore.putBoolean("everEnabledAccessibilityPermission", true);
                    preferenceStore.setLong("display_times_accessibility_dialog_removed", 0);
                    String lastPackage = current.getLastPackage();
                    String currentPackage = current.getCurrentPackage();
                    // Package comparisons need both the locked and the current package. A specific
                    // package still on top resets its dialog count, while a screen-scope lock that
                    // ended in another app logs the pair.
                    boolean bothPackagesKnown = !TextUtils.isEmpty(lastPackage) && !TextUtils.isEmpty(currentPackage);
                    boolean equals = TextUtils.equals(lastPackage, currentPackage);
                    if (bothPackagesKnown) {
                        if (TextUtils.equals("com.google.android.youtube", lastPackage)) {
                            if (equals) {
                                preferenceStore.setLong("display_times_reset_accessibility_dialog", 0);
                            }
                        } else if (current.isScopeScreen() && !equals) {
                            AnalyticsLogger2.logEvent("V2_WindowPermission", lastPackage, currentPackage);
                        }
                    }
                } else if (preferenceStore.getBoolean("lastEnabledAccessibilityPermission", false)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("remove_");
                    sb.append(preferenceStore.incrementLong("accessibilityPermissionRemovedTimes"));
                    AnalyticsLogger2.logEvent("V2_DialogAccessibilityREMOVED", sb.toString(), "");
                }
                preferenceStore.putBoolean("lastEnabledAccessibilityPermission", isAccessibilityServiceEnabled);
            }
        } else {
            resetLock();
            NotificationHelper.refreshMainNotification();
        }
        // The float ball comes back in both branches, matching its hiding in lockForegroundApp.
        if (SettingHelper.isFeatureEnabled(901)) {
            FloatBallManager.getInstance(getBaseContext()).showBall();
        }
    }

    /**
     * Both dialog timestamps are set to the same value, 86400000 ms (one day) after now.
     */
    private void scheduleLockReminders() {
        long currentTimeMillis = System.currentTimeMillis() + 86400000;
        RemoteConfigManager.getInstance().getPreferenceStore().putLong("timestamp_to_show_prelock_recommend_dialog", currentTimeMillis);
        RemoteConfigManager.getInstance().getPreferenceStore().putLong("timestamp_to_show_unlock_dialog", currentTimeMillis);
    }

    /**
     * Tries the unlock-hint decider first, then the unlock decider. The first non-null AdState is
     * stored on the session and returned. If both return null, null is returned and the session's
     * ad info is left unchanged.
     */
    private AdState findLockDialog(LockSession lockSession) {
        AdState unlockAd = null;
        for (AdDecider adDecider : new AdDecider[]{new UnlockHintAdDecider(this, lockSession), new UnlockAdDecider(this, lockSession)}) {
            unlockAd = adDecider.getUnlockAd();
            if (unlockAd != null) {
                lockSession.setAdInfo(unlockAd);
                break;
            }
        }
        return unlockAd;
    }

    /**
     * Each permission counts only if its settings intent exists and it is granted. Both give
     * accessibility_app_usage, one alone gives accessibility or app_usage, and neither leaves the
     * user property untouched.
     */
    private void reportPermissionStatus() {
        boolean accessibilityGranted = TouchLockCommons.hasAccessibilityIntent() && TouchLockCommons.isAccessibilityServiceEnabled();
        boolean usageGranted = TouchLockCommons.hasUsageAccessIntent() && TouchLockCommons.hasUsageStatsPermission();
        String permission = !usageGranted ? !accessibilityGranted ? null : "accessibility" : !accessibilityGranted ? "app_usage" : "accessibility_app_usage";
        if (!TextUtils.isEmpty(permission)) {
            FirebaseAnalytics.getInstance(MainApplication.getInstance()).setUserProperty("permission", permission);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        EventBus.getDefault().post(new DelayState());
    }

    @Override
    public void onStart(Intent intent, int startId) {
        NotificationHelper.startMainServiceForeground(this);
        if (intent != null) {
            String valueOf = String.valueOf(intent.getAction());
            switch (valueOf) {
                case "ACTION_PIN_MODE_CANCELED":
                    onPinModeChanged(false);
                    break;
                case "ACTION_LOCK_KEY_FROM_QUICK_SETTINGS":
                    if (TouchLockCommons.isAccessibilityWithoutNavBar()) {
                        handleLockIntent(intent, LockSession.quickSettingsLock("lock_scope_soft_key"));
                    } else if (TouchLockCommons.isVirtualKeyboardLockEnabled()) {
                        handleLockIntent(intent, LockSession.quickSettingsLock("lock_scope_virtual_key"));
                    }
                    break;
                case "ACTION_LOCK_SCREEN_FROM_ACCESSIBILITY_SERVICE":
                    handleLockIntent(intent, LockSession.accessibilityLock());
                    break;
                case "ACTION_UNLOCK":
                    unlockFromAction(intent.getDataString());
                    break;
                case "ACTION_LOCK_SCREEN_IMMEDIATELY_FROM_SHORTCUT":
                    handleLockIntent(intent, LockSession.shortcutLockWithFlag(false));
                    break;
                case "ACTION_PIN_MODE_PINNED":
                    onPinModeChanged(true);
                    break;
                case "ACTION_LOCK_SCREEN_FROM_NOTIFICATION_ICON":
                    handleLockIntent(intent, LockSession.notificationIconLock("lock_scope_screen"));
                    break;
                case "ACTION_LOCK_SCREEN_FROM_PIP_DIALOG":
                    handleLockIntent(intent, LockSession.pipDialogLock());
                    break;
                case "ACTION_LOCK_SCREEN_COUNTDOWN_FROM_SHORTCUT":
                    handleLockIntent(intent, LockSession.shortcutLockWithFlag(true));
                    break;
                case "ACTION_LOCK_SCREEN_FROM_NOTIFICATION":
                    handleLockIntent(intent, LockSession.notificationLock("lock_scope_screen"));
                    break;
                case "ACTION_LOCK_SCREEN_FROM_SCREEN_OFF_EVENT":
                    handleLockIntent(intent, LockSession.screenOffLock());
                    break;
                case "ACTION_LOCK_KEY_FROM_NOTIFICATION_ICON":
                    if (TouchLockCommons.isAccessibilityWithoutNavBar()) {
                        handleLockIntent(intent, LockSession.notificationIconLock("lock_scope_soft_key"));
                    } else if (TouchLockCommons.isVirtualKeyboardLockEnabled()) {
                        handleLockIntent(intent, LockSession.notificationIconLock("lock_scope_virtual_key"));
                    }
                    break;
                case "ACTION_LOCK_SCREEN_FROM_QUICK_SETTINGS":
                    handleLockIntent(intent, LockSession.quickSettingsLock("lock_scope_screen"));
                    break;
                case "ACTION_LOCK_KEY_FROM_SHORTCUT":
                    if (TouchLockCommons.isAccessibilityWithoutNavBar()) {
                        handleLockIntent(intent, LockSession.shortcutLock("lock_scope_soft_key"));
                    } else if (TouchLockCommons.isVirtualKeyboardLockEnabled()) {
                        handleLockIntent(intent, LockSession.shortcutLock("lock_scope_virtual_key"));
                    }
                    break;
                case "ACTION_LOCK_SCREEN_COUNTDOWN_FROM_FLOATBALL_WIDGET":
                    handleLockIntent(intent, LockSession.shortcutLockWithFlag(true));
                    break;
                default:
                    NotificationHelper.refreshMainNotification();
                    break;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
