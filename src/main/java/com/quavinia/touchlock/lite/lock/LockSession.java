/*
 * Records one lock episode: how it started (source and scope), how it ends (unlock method and
 * source), timestamps, package names, ad data and a timeout deadline. The static factories fix
 * source and scope, and callers fill in the rest through setters. The session owns a fingerprint
 * unlocker whose callbacks unlock through LockUtils or switch the window to a backup unlock or a
 * hint, and it can listen to the first light sensor. recordUnlock derives the lock length from the
 * times set by markLockStart and markLockEnd, then writes counters to the preference store and
 * reports analytics.
 */
package com.quavinia.touchlock.lite.lock;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.ad.AdState;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.notification.NotificationHelper;
import com.quavinia.touchlock.lite.tracking.AdEvent;
import com.quavinia.touchlock.lite.tracking.AnalyticsReporter;

import java.util.List;

public class LockSession implements SensorEventListener {

    /**
     * Only ever incremented here; nothing in this class resets it.
     */
    private long interactionCount;
    private long lockStartTime;
    private long lockEndTime;
    /**
     * Absolute wall-clock deadline in milliseconds, set by scheduleTimeout and read by
     * getRemainingTimeout.
     */
    private long timeoutTime;
    private long unlockTime;

    private String lockSource;
    private String lockScope;
    private String unlockSource;
    private String unlockMethod;

    private boolean acknowledged;
    private boolean viaDialog;
    private boolean forcedOn;
    private boolean needsDelayedReset;
    private boolean vibrateEnabled;
    /**
     * Lets registerSensor and unregisterSensor each take effect once per pair.
     */
    private boolean sensorRegistered;
    // Last reading of the light sensor
    private float lightLevel = Float.MAX_VALUE;

    /**
     * hasLockedTimes is true only for a positive count set through setLockCount.
     */
    private int lockCount;
    private String lastPackage;
    private String foregroundPackage;
    private FingerprintUnlocker fingerprintHelper;
    private String currentPackage;
    private AdState adInfo;

    /**
     * Builds the fingerprint unlocker for every session, though authentication only starts when
     * startFingerprintAuth sees the fingerprint unlock method.
     */
    public LockSession() {
        FingerprintCallback fingerprintCallback = new FingerprintCallback() {

            @Override
            public void onSucceeded() {
                // Stops authentication only when LockUtils.unlock reports that the unlock went
                // through.
                if (LockUtils.unlock("unlock_by_fingerprint")) {
                    completeFingerprintUnlock();
                }
            }

            @Override
            public void onFailed(int reason) {
                // Reasons up to 2 fall back to the backup unlock screen; larger reasons show a
                // hint instead.
                if (reason <= 2) {
                    WindowLayoutHelper.showFingerprintBackupUnlock(null);
                } else {
                    WindowLayoutHelper.showFingerprintHint(4, true);
                }
            }

            @Override
            public void onDisabled() {
                // Disabled and temporarily disabled both fall back to the backup unlock screen.
                WindowLayoutHelper.showFingerprintBackupUnlock(null);
            }

            @Override
            public void onTemporarilyDisabled() {
                WindowLayoutHelper.showFingerprintBackupUnlock(null);
            }
        };
        fingerprintHelper = new FingerprintUnlocker(fingerprintCallback);
        // Read once here, so toggling vibration later does not affect an existing session.
        vibrateEnabled = RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_vibrator");
    }

    private void setLockSource(String source) {
        lockSource = source;
    }

    private void setLockScope(String scope) {
        lockScope = scope;
    }

    /**
     * The factories below differ only in the source and scope they set; accessibility,
     * picture-in-picture dialog, screen-off and the flagged shortcut always use screen scope.
     */
    public static LockSession accessibilityLock() {
        LockSession session = new LockSession();
        session.setLockSource("lock_by_accessibility_service");
        session.setLockScope("lock_scope_screen");
        return session;
    }

    public static LockSession notificationLock(String scope) {
        LockSession session = new LockSession();
        session.setLockSource("lock_by_notification");
        session.setLockScope(scope);
        return session;
    }

    public static LockSession notificationIconLock(String scope) {
        LockSession session = new LockSession();
        session.setLockSource("lock_by_notification_icon");
        session.setLockScope(scope);
        return session;
    }

    public static LockSession pipDialogLock() {
        LockSession session = new LockSession();
        session.setLockSource("lock_by_pip_dialog");
        session.setLockScope("lock_scope_screen");
        return session;
    }

    /**
     * Picks the largest bucket the duration reaches and stores it as the locked_time analytics
     * user property; for example 45 minutes, 2,700,000 ms, passes the 30-minute bound of 1,800,000
     * but not the hour, giving 30min+. Anything under 3 seconds sets nothing.
     */
    private static void logLockDuration(long duration) {
        String tag = null;
        if (duration >= (60 * 6) * 60 * 1000) {
            tag = "6hours+";
        } else if (duration >= (60 * 3) * 60 * 1000) {
            tag = "3hours+";
        } else if (duration >= 60 * 60 * 1000) {
            tag = "1hour+";
        } else if (duration >= 30 * 60 * 1000) {
            tag = "30min+";
        } else if (duration >= 10 * 60 * 1000) {
            tag = "10min+";
        } else if (duration >= 5 * 60 * 1000) {
            tag = "5min";
        } else if (duration >= 3 * 60 * 1000) {
            tag = "3min";
        } else if (duration >= 60 * 1000) {
            tag = "1min";
        } else if (duration >= 30 * 1000) {
            tag = "30s";
        } else if (duration >= 10 * 1000) {
            tag = "10s";
        } else if (duration >= 5 * 1000) {
            tag = "5s";
        } else if (duration >= 3 * 1000) {
            tag = "3s";
        }
        if (!TextUtils.isEmpty(tag)) {
            Context context = MainApplication.getInstance();
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
            analytics.setUserProperty("locked_time", tag);
        }
    }

    public static LockSession quickSettingsLock(String scope) {
        LockSession session = new LockSession();
        session.setLockSource("lock_by_quick_settings");
        session.setLockScope(scope);
        return session;
    }

    public static LockSession screenOffLock() {
        LockSession session = new LockSession();
        session.setLockSource("lock_by_screen_off_event");
        session.setLockScope("lock_scope_screen");
        return session;
    }

    public static LockSession shortcutLock(String scope) {
        LockSession session = new LockSession();
        session.setLockSource("lock_by_shortcut");
        session.setLockScope(scope);
        return session;
    }

    /**
     * Screen-scope shortcut lock carrying the forced flag that LockPolicy turns into level 2.
     */
    public static LockSession shortcutLockWithFlag(boolean force) {
        LockSession session = new LockSession();
        session.setLockSource("lock_by_shortcut");
        session.setLockScope("lock_scope_screen");
        session.setForcedOn(force);
        return session;
    }

    /**
     * Maps unlock method and scope to a preference key; an unknown or null method, or a scope
     * outside screen, soft key and virtual key, yields null.
     */
    private String buildUnlockGuideKey() {
        String key = null;
        switch (String.valueOf(unlockMethod)) {
            case "unlock_method_quick_tap": {
                if (isScopeScreen()) {
                    key = "forceToShowUnlockGuide";
                } else if (isScopeSoftKey()) {
                    key = "forceToShowUnlockButtonHint";
                } else if (isScopeVirtualKey()) {
                    key = "showLockVirtualKeyGuide";
                }
                break;
            }
            case "unlock_method_fingerprint": {
                if (isScopeScreen()) {
                    key = "showLockScreenFingerprintUserGuide";
                } else if (isScopeSoftKey()) {
                    key = "showLockSoftKeyFingerperintUserGuide";
                } else if (isScopeVirtualKey()) {
                    key = "showLockVirtualKeyFingerprintUserGuide";
                }
                break;
            }
        }
        return key;
    }

    public String getCurrentPackage() {
        return currentPackage;
    }

    /**
     * True for any non-empty scope, whatever its value.
     */
    public boolean hasLockScope() {
        return !TextUtils.isEmpty(lockScope);
    }

    public void incrementInteractionCount() {
        interactionCount++;
    }

    /**
     * Lazily cached result of isMethodEnabled; null means not yet computed.
     */
    private Boolean methodEnabled;

    /**
     * Cached on the first call, so setting the unlock method or scope afterwards does not change
     * the answer; false when no key applies, otherwise the stored flag, which defaults to true.
     */
    public boolean isMethodEnabled() {
        if (methodEnabled == null) {
            String key = buildUnlockGuideKey();
            methodEnabled = !TextUtils.isEmpty(key) &&
                    RemoteConfigManager.getInstance().getPreferenceStore().getBoolean(key, true);
        }
        return methodEnabled;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public boolean isScopeScreen() {
        return TextUtils.equals("lock_scope_screen", lockScope);
    }

    public boolean isScopeSoftKey() {
        return TextUtils.equals(lockScope, "lock_scope_soft_key");
    }

    public boolean isViaDialog() {
        return viaDialog;
    }

    public boolean isScopeVirtualKey() {
        return TextUtils.equals(lockScope, "lock_scope_virtual_key");
    }

    public boolean isForcedOn() {
        return forcedOn;
    }

    /**
     * A screen-scope lock shows the lock screen, which takes the hardware keys as IntHolder events.
     */
    public boolean isLockActive() {
        return isScopeScreen();
    }

    /**
     * Key taps count toward unlocking once the claim has copied an unlock method into the session.
     */
    public boolean isUnlockOnTap() {
        return unlockMethod != null;
    }

    public boolean hasLockedTimes() {
        return lockCount > 0;
    }

    /**
     * Does nothing unless setNeedsDelayedReset(true) was called; otherwise re-shows the main
     * notification one second later on the main handler.
     */
    public void resetAfterDelay() {
        if (!needsDelayedReset) {
            return;
        }
        MainApplication application = MainApplication.getInstance();
        application.getMainHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                NotificationHelper.showMainNotification(false);
            }
        }, 1000);
    }

    /**
     * Writes the flag false so the guide is not offered again; the cached isMethodEnabled value in
     * this session stays true.
     */
    public void disableUnlockGuide() {
        if (!isMethodEnabled()) {
            return;
        }
        String key = buildUnlockGuideKey();
        if (!TextUtils.isEmpty(key)) {
            RemoteConfigManager.getInstance().getPreferenceStore().putBoolean(key, false);
        }
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public void setViaDialog(boolean viaDialog) {
        this.viaDialog = viaDialog;
    }

    public void setUnlockTime(long time) {
        unlockTime = time;
    }

    public void markLockStart() {
        lockStartTime = System.currentTimeMillis();
    }

    public void setLastPackage(String packageName) {
        lastPackage = packageName;
    }

    public void setForcedOn(boolean forcedOn) {
        this.forcedOn = forcedOn;
    }

    public void setNeedsDelayedReset(boolean needsDelayedReset) {
        this.needsDelayedReset = needsDelayedReset;
    }

    public void setLockCount(int lockCount) {
        this.lockCount = lockCount;
    }

    public void setForegroundPackage(String packageName) {
        foregroundPackage = packageName;
    }

    public void setAdInfo(AdState adInfo) {
        this.adInfo = adInfo;
    }

    public void setUnlockSource(String source) {
        this.unlockSource = source;
    }

    public void recordUnlock() {
        // Whole seconds from getLockDuration: 2,999 ms counts as 2, and anything under 1,000 ms
        // skips all the length counters below.
        long seconds = getLockDurationSeconds();
        if (seconds > 0) {
            RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("lockedTimes");
            if (seconds > 60) {
                RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("lockedTimesOverOneMinute");
            }
            // Seconds of 1 to 3 mean 1,000 to 3,999 ms; such short locks are counted only when the
            // last and current package are the same one of the two checked packages.
            if (seconds <= 3) {

                if (TextUtils.equals("com.google.android.youtube", getLastPackage())
                    && TextUtils.equals("com.google.android.youtube", getCurrentPackage())) {
                    RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("lockedTimesLessThanThreeSecondsInYouTube");
                    AnalyticsLogger2.logEvent("V2_Window", "lessThanThreeSeconds_youtube", "");
                } else if (TextUtils.equals("com.google.android.apps.youtube.kids", getLastPackage())
                    && TextUtils.equals("com.google.android.apps.youtube.kids", getCurrentPackage())) {
                    AnalyticsLogger2.logEvent("V2_Window", "lessThanThreeSeconds_youtubeKids", "");
                }
            }
        }
        logLockDuration(getLockDuration());
        if (TextUtils.equals("com.netflix.mediaclient", getLastPackage())) {
            RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("countLockNetflix");
        } else if (TextUtils.equals("com.amazon.avod.thirdpartyclient", getLastPackage())) {
            RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("countLockAmazon");
        }
        // The unlock source must be set before this point, since switching on a null string throws
        // NullPointerException.
        String unlockSource = getUnlockSource();
        switch (unlockSource) {
            case "unlock_by_fingerprint": {
                long count = RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("count_unlock_by_fingerprint");
                if (count == 1) {
                    AnalyticsLogger2.logEvent("fingerprints", "first_time_unlock_by_fingerprint", "");
                }
                break;
            }
            // These three unlock sources log a one-time event only on fingerprint hardware after
            // at least one fingerprint unlock; the flag defaults to true and is written false, so
            // the event fires once.
            case "unlock_by_home_key":
            case "unlock_by_lock_screen_layout_icon":
            case "unlock_by_lock_virtual_key_quick_tap_hint_seaweed_layout": {
                if (!com.quavinia.touchlock.lite.TouchLockCommons.hasFingerprintHardware()) {
                    break;
                }
                if (RemoteConfigManager.getInstance().getPreferenceStore().getLong("count_unlock_by_fingerprint") <= 0) {
                    break;
                }
                if (RemoteConfigManager.getInstance().getPreferenceStore().getBoolean("toggle_first_time_switch_back_to_quick_tap", true)) {
                    RemoteConfigManager.getInstance().getPreferenceStore().putBoolean("toggle_first_time_switch_back_to_quick_tap", false);
                    AnalyticsLogger2.logEvent("fingerprints", "first_time_switch_back_to_quick_tap", "");
                }
                break;
            }
        }
        // Level-end analytics and extra reporting run for every unlock, whatever its length.
        AnalyticsLogger.logLevelEnd(this);
        AdEvent event = new AdEvent();
        event.setLockSession(this);
        AnalyticsReporter.reportExtras(event);
    }

    public void setUnlockMethod(String method) {
        unlockMethod = method;
    }

    /**
     * Before the first sensor reading lightLevel is Float.MAX_VALUE, so the environment counts as
     * bright; a device without a light sensor never gets a reading and stays bright.
     */
    public boolean isBrightEnvironment() {
        return lightLevel >= 10.0f;
    }

    public int scheduleTimeout(int timeoutMs) {
        timeoutTime = System.currentTimeMillis() + timeoutMs;
        return timeoutMs;
    }

    public void markLockEnd() {
        lockEndTime = System.currentTimeMillis();
    }

    public void setCurrentPackage(String packageName) {
        currentPackage = packageName;
    }

    public boolean isQuickAccessSource() {
        boolean result = false;
        // String.valueOf turns a null source into "null", so an unset source returns false instead
        // of throwing.
        switch (String.valueOf(lockSource)) {
            case "lock_by_quick_settings":
            case "lock_by_shortcut":
            case "lock_by_notification":
            case "lock_by_notification_icon": {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * String.valueOf guards null here too: an unset unlock source counts as neither case.
     */
    public boolean isScreenOffUnlock() {
        boolean result = false;
        switch (String.valueOf(unlockSource)) {
            case "unlock_by_screen_off":
            case "unlock_by_phone_calls":
                result = true;
                break;
        }
        return result;
    }

    /**
     * Synchronized with completeFingerprintUnlock so starting and stopping authentication never
     * interleave; both act only for the fingerprint unlock method.
     */
    public synchronized void startFingerprintAuth() {
        if (TextUtils.equals("unlock_method_fingerprint", getUnlockMethod())) {
            fingerprintHelper.startAuth();
        }
    }

    /**
     * Listens to the first reported light sensor at normal rate; with no light sensor it returns
     * without setting the flag, so a later call tries again.
     */
    public void registerSensor() {
        if (sensorRegistered) {
            return;
        }
        Context context = MainApplication.getInstance();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_LIGHT);
        if (sensors.size() <= 0) {
            return;
        }
        sensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
        sensorRegistered = true;
    }

    public AuthState getFingerprintState() {
        return fingerprintHelper.getState();
    }

    /**
     * Adds a receiver-owner token on the application that clearLockParameter removes.
     */
    public void flagLockParameter() {
        MainApplication.getInstance().addReceiverOwner("lock_parameter");
    }

    /**
     * Runs from the fingerprint success callback after a completed unlock, stopping authentication
     * only for the fingerprint method.
     */
    public synchronized void completeFingerprintUnlock() {
        if (TextUtils.equals("unlock_method_fingerprint", getUnlockMethod())) {
            fingerprintHelper.stopAuth();
        }
    }

    public String getLockSource() {
        return lockSource;
    }

    /**
     * Unregisters this listener from all its sensors and clears the flag so registerSensor can run
     * again.
     */
    public void unregisterSensor() {
        if (!sensorRegistered) {
            return;
        }
        Context context = MainApplication.getInstance();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
        sensorRegistered = false;
    }

    /**
     * Clamps to 0 when the end is not after the start, for example when markLockEnd has not run
     * and lockEndTime is still 0.
     */
    public long getLockDuration() {
        long duration = lockEndTime - lockStartTime;
        if (duration <= 0) {
            return 0;
        }
        return duration;
    }

    public void clearLockParameter() {
        MainApplication.getInstance().removeReceiverOwner("lock_parameter");
    }

    public String getLockScope() {
        return lockScope;
    }

    /**
     * Only vibrates for timeoutMs, and only when the vibrator toggle was on when the session was
     * built.
     */
    public void recordLockTime(long timeoutMs) {
        if (vibrateEnabled) {
            TouchLockCommons.vibrate(timeoutMs);
        }
    }

    public void onLockChanged(boolean locked) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Keeps the first value, which for a light sensor is the level in lux.
        lightLevel = event.values[0];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Builds a new policy on every call, and LockPolicy.forLock may use up its once-only countdown
     * flag, so repeated calls can differ in showCountdown.
     */
    public LockPolicy getLockPolicy() {
        return LockPolicy.forLock(this);
    }

    /**
     * Integer division truncates: 59,999 ms gives 59 seconds.
     */
    public long getLockDurationSeconds() {
        return getLockDuration() / 1000;
    }

    public long getUnlockTime() {
        return unlockTime;
    }

    public String getLastPackage() {
        return lastPackage;
    }

    public long getInteractionCount() {
        return interactionCount;
    }

    /**
     * T/L/U lists the foreground, last and current package in that order.
     */
    @Override
    public String toString() {
        return "BY: " + getLockSource() +
                ", VIA_DIALOG: " + isViaDialog() +
                ", SCOPE: " + getLockScope() +
                ", METHOD: " + getUnlockMethod() +
                ", UNBY: " + getUnlockSource() +
                ", T/L/U: " + getForegroundPackage() + "/" + getLastPackage() + "/" + getCurrentPackage() +
                ", MS: " + getLockDuration();
    }

    /**
     * Top only for a screen-scope quick-tap lock; every other combination, including unset values,
     * gives bottom.
     */
    public String getUnlockPosition() {
        String location = "bottom";
        if (TextUtils.equals("lock_scope_screen", lockScope)
                && TextUtils.equals("unlock_method_quick_tap", unlockMethod)) {
            location = "top";
        }
        return location;
    }

    public String getForegroundPackage() {
        return foregroundPackage;
    }

    public AdState getAdInfo() {
        return adInfo;
    }

    public String getUnlockSource() {
        return unlockSource;
    }

    public String getUnlockMethod() {
        return unlockMethod;
    }

    // Remaining time until the scheduled timeout, only when between 1 and 30 seconds away
    public int getRemainingTimeout() {
        // For example, after scheduleTimeout(10000), 2 seconds later this returns 8000; with 1
        // second or less left, or more than 30 seconds, it returns 0.
        long currentTime = System.currentTimeMillis();
        long delta = timeoutTime - currentTime;
        if (delta > 1000 && delta <= 30000) {
            return (int) delta;
        }
        return 0;
    }
}
