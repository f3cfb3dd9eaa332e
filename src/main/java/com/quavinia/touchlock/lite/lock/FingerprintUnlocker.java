/*
 * startAuth resets the attempt count to 5 and starts identification with that limit. A temporary
 * failure or a device-locked start sets a temporarily disabled state and posts startAuth to the
 * main handler after the revival delay. stopAuth cancels that pending retry and the
 * identification. A permanent failure reports disabled and schedules no retry.
 */
package com.quavinia.touchlock.lite.lock;

import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;

import lib.fingerprint.FingerprintHelper;
import lib.fingerprint.IdentifyListener;

/**
 * Receives callbacks through IdentifyListener, records each outcome as an AuthState for getState,
 * and forwards it to FingerprintCallback.
 */
public class FingerprintUnlocker implements IdentifyListener {
    /**
     * Starts at 5, is reset to 5 by startAuth, and is replaced by each count onNotMatch receives.
     */
    private int failedAttempts;

    private AuthState state;
    /**
     * The retry posted to the main handler, or null when none is pending.
     */
    private Runnable retryTask;

    private FingerprintHelper fingerprintManager;

    private FingerprintCallback callback;

    public FingerprintUnlocker(FingerprintCallback fingerprintCallback) {
        this.callback = fingerprintCallback;
        this.failedAttempts = 5;

        this.fingerprintManager = new FingerprintHelper(MainApplication.getInstance());
        fingerprintManager.init();

        state = new AuthState("init", failedAttempts);
    }

    private void cancelRetry() {
        if (retryTask != null) {
            MainApplication.getInstance().getMainHandler().removeCallbacks(retryTask);
            retryTask = null;
        }
    }

    private void scheduleRetry() {
        // scheduleRetry always removes the previous task first, so at most one retry is pending.
        cancelRetry();

        long delay = TouchLockCommons.getRevivalRemainingMillis();
        // When the remaining time is negative, a new revival timestamp is set and the time is read
        // again, so the retry does not use the negative value.
        if (delay < 0) {
            TouchLockCommons.setRevivalTimestamp();
            delay = TouchLockCommons.getRevivalRemainingMillis();
        }

        retryTask = new Runnable() {
            @Override
            public void run() {
                startAuth();
            }
        };

        MainApplication.getInstance().getMainHandler().postDelayed(retryTask, delay);
    }

    @Override
    public void onSucceed() {
        state = new AuthState("succeed", failedAttempts);
        callback.onSucceeded();
    }

    @Override
    public void onNotMatch(int retryCount) {
        this.failedAttempts = retryCount;
        state = new AuthState("not_match", retryCount);

        this.callback.onFailed(retryCount);
        AnalyticsLogger2.logEvent("fingerprints", "authentication_failed", "");
    }

    @Override
    public void onFailed(boolean temporary) {
        if (temporary) {
            // The retry count is 0 here, and isDisabled reports true for this status.
            state = new AuthState("disabled_temporarily", 0);
            scheduleRetry();

            callback.onTemporarilyDisabled();
            AnalyticsLogger2.logEvent("fingerprints", "authentication_error_device_locked", "");

        } else {
            state = new AuthState("disabled", 0);
            callback.onDisabled();

            AnalyticsLogger2.logEvent("fingerprints", "authentication_error", "");
        }
    }

    @Override
    public void onStartFailedByDeviceLocked() {
        // temporarily unavailable: try again after the revival delay
        state = new AuthState("disabled_temporarily", 0);
        scheduleRetry();
    }

    public AuthState getState() {
        return state;
    }

    public synchronized void startAuth() {
        this.failedAttempts = 5;
        // Passes the same limit of 5 that failedAttempts was just reset to.
        this.fingerprintManager.startIdentify(5, this);
        state = new AuthState("start", failedAttempts);
    }

    public synchronized void stopAuth() {
        cancelRetry();
        this.fingerprintManager.cancelIdentify();
    }
}
