/*
 * Accessibility service that filters hardware keys while a lock session exists. A PositionState
 * event snapshots the current session and the key preferences and turns on key filtering. A
 * CloseLayoutEvent turns filtering off and drops the session, after which keys pass through. While
 * locked, volume keys and all other keys are swallowed according to two preferences, and each
 * release is reported as an IntHolder. While not locked, keys feed tap counters that unlock or
 * show unlock hints. On API 26 and up, system UI content changes during a lock post a
 * GestureState. Work that reaches other code is posted to the application's worker handler.
 */
package com.quavinia.touchlock.lite.lockwindow;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.lock.LockController;
import com.quavinia.touchlock.lite.lock.LockManager;
import com.quavinia.touchlock.lite.lock.LockSession;
import com.quavinia.touchlock.lite.lock.LockUtils;
import com.quavinia.touchlock.lite.lock.event.CloseLayoutEvent;
import com.quavinia.touchlock.lite.lock.event.GestureState;
import com.quavinia.touchlock.lite.lock.event.IntHolder;
import com.quavinia.touchlock.lite.lock.event.PositionState;
import com.quavinia.touchlock.lite.lock.event.RotationState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LockWindowAccessibilityService extends AccessibilityService {

    /**
     * A null session disables all filtering: onKeyEvent hands every key to the default handling.
     */
    private LockSession lockSession;
    /**
     * These flags and counters are copies taken at the last PositionState; later preference
     * changes are not seen until the next one.
     */
    private boolean lockActive;
    private boolean unlockOnTap;
    private String unlockMethod;
    private boolean volumeKeysLocked;
    private boolean showUnlockGuide;
    private boolean homeKeyLocked;
    /**
     * New counters are made on each PositionState, so tap counts never carry over between
     * sessions.
     */
    private LockController quickTapCounter;
    private LockController unlockTapCounter;
    /**
     * EventBus rejects registering the same subscriber twice, and both onUnbind and onDestroy
     * unregister, so this flag keeps both paths single.
     */
    private boolean busRegistered;

    /**
     * Replaces the whole service info, and does nothing below API 18. Keys reach onKeyEvent only
     * while FLAG_REQUEST_FILTER_KEY_EVENTS is set, so passing false stops key delivery.
     */
    private void configureServiceInfo(boolean allowEventFilters) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            int eventTypes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED :
                    AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
            info.eventTypes = eventTypes;
            info.flags = allowEventFilters ?
                    AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS :
                    AccessibilityServiceInfo.DEFAULT;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            setServiceInfo(info);
        }
    }

    private void registerEventBus() {
        if (!busRegistered) {
            EventBus.getDefault().register(this);
            busRegistered = true;
        }
    }

    /**
     * The store reads the database on every call, so later preference reads see current values.
     */
    private void applySettings() {
        RemoteConfigManager.getInstance().getPreferenceStore();
        RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_show_auto_lock_top_pkg");
    }

    private void unregisterEventBus() {
        if (busRegistered) {
            EventBus.getDefault().unregister(this);
            busRegistered = false;
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events without a package name are ignored.
        if (event == null) {
            return;
        }

        CharSequence pkgNameSct = event.getPackageName();
        if (pkgNameSct == null || pkgNameSct.length() == 0) {
            return;
        }

        String pkgName = pkgNameSct.toString();
        CharSequence className = event.getClassName();
        if (className != null && className.length() != 0) {
            className.toString();
        }

        // Only API 26 and up listens for content changes, so this path never runs on older
        // versions. Posting from the worker thread means subscribers with the default posting mode
        // run there too.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && lockSession != null
                && lockActive
                && TextUtils.equals(pkgName.toString(), "com.android.systemui")) {
            MainApplication.getInstance().getWorkerHandler().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new GestureState());
                        }
                    }
            );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    @Subscribe
    public void onEvent(final PositionState event) {
        // Filtering is turned on before the session check, so when no session is current keys
        // still arrive but pass straight through.
        configureServiceInfo(true);
        lockSession = LockManager.getInstance().getCurrent();
        if (lockSession == null) {
            return;
        }

        lockActive = lockSession.isLockActive();
        unlockOnTap = lockSession.isUnlockOnTap();
        unlockMethod = lockSession.getUnlockMethod();
        volumeKeysLocked = RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("lockVolumeKeys");
        homeKeyLocked = RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_lock_home_key");
        showUnlockGuide = RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("showUnlockGuide");
        quickTapCounter = new LockController();
        unlockTapCounter = new LockController(3, 1500);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected boolean onKeyEvent(final KeyEvent event) {
        if (lockSession == null) {
            return super.onKeyEvent(event);
        }

        final int keyCode = event.getKeyCode();
        int action = event.getAction();
        boolean consumed = false;
        if (lockActive) {
            // With this preference set the key is neither consumed nor given to the default
            // handling, and no IntHolder is posted.
            if (RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_skip_extrnal_controllers")) {
                return false;
            }

            // Posting only on ACTION_UP reports each press once.
            if (KeyEvent.ACTION_UP == action) {
                MainApplication.getInstance().getWorkerHandler().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new IntHolder(keyCode));
                            }
                        }
                );
            }

            boolean consumeKey;
            // Volume keys follow their own preference; every other key, not only home, follows
            // homeKeyLocked.
            if (KeyEvent.KEYCODE_VOLUME_UP == keyCode || KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) {
                consumeKey = volumeKeysLocked;
                if (!consumeKey) {
                    return super.onKeyEvent(event);
                }
                return true;
            }

            consumeKey = homeKeyLocked;
            if (!consumeKey) {
                return super.onKeyEvent(event);
            }
            return true;
        } else {
            // When not locked, volume keys pass through unless locked by preference; every other
            // key is consumed on both down and up.
            boolean volumeKeyPressed = KeyEvent.KEYCODE_VOLUME_UP == keyCode || KeyEvent.KEYCODE_VOLUME_DOWN == keyCode;
            if (!volumeKeysLocked && volumeKeyPressed) {
                return super.onKeyEvent(event);
            }

            // Taps are counted only on release, so each press counts once.
            if (KeyEvent.ACTION_UP == action && this.unlockOnTap) {
                // Short-circuit order means quickTapCounter counts only home releases under the
                // quick-tap method; when it reports true the device unlocks and the key is not
                // also counted below.
                if (KeyEvent.KEYCODE_HOME == keyCode && TextUtils.equals("unlock_method_quick_tap", unlockMethod) && quickTapCounter.registerTap()) {
                    LockUtils.unlock("unlock_by_home_key");
                    consumed = true;
                }

                if (!consumed) {
                    // Every other counted release, including a home release that did not unlock,
                    // goes to unlockTapCounter; when it reports true a hint is shown for the
                    // current method.
                    if (unlockTapCounter.registerTap()) {
                        final String method = unlockMethod;
                        // unlockMethod must be non-null here, since a switch on a null String
                        // throws NullPointerException; methods with no case show nothing.
                        switch (method) {
                            case "unlock_method_quick_tap":
                                if (this.showUnlockGuide) {
                                    MainApplication.getInstance().getWorkerHandler().post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    WindowLayoutHelper.showSoftKeyQuickTapHint(true);
                                                }
                                            }
                                    );
                                }
                                break;
                            case "unlock_method_fingerprint":
                                // The backup unlock shows only if the session reports
                                // fingerprint disabled. Otherwise the guide shows, if enabled.
                                if (lockSession != null && lockSession.getFingerprintState().isDisabled()) {
                                    MainApplication.getInstance().getWorkerHandler().post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    WindowLayoutHelper.showFingerprintBackupUnlock(null);
                                                }
                                            }
                                    );
                                } else if (showUnlockGuide) {
                                    MainApplication.getInstance().getWorkerHandler().post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    WindowLayoutHelper.showFingerprintHint(2, true);
                                                }
                                            }
                                    );
                                }
                                break;
                        }
                    }
                }
            }

            return true;
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Registration comes first so events posted during setup can reach this service.
        registerEventBus();
        applySettings();
        // The owner key added here is removed under the same name in onUnbind.
        MainApplication.getInstance().addReceiverOwner("accessibility_service");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        unregisterEventBus();
        MainApplication.getInstance().removeReceiverOwner("accessibility_service");
        return super.onUnbind(intent);
    }

    @Subscribe
    public void onEvent(CloseLayoutEvent event) {
        // Drops key filtering and the session together, so any key still delivered goes to the
        // default handling.
        configureServiceInfo(false);
        lockSession = null;
    }

    @Subscribe
    public void onEvent(RotationState event) {
        // Settings are read again after each rotation event.
        applySettings();
    }

    @Override
    public void onInterrupt() {}
}
