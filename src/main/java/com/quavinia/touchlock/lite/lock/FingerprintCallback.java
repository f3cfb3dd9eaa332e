/*
 * Outcomes that FingerprintUnlocker forwards: success, failed match, permanent or temporary
 * disabling.
 */
package com.quavinia.touchlock.lite.lock;

public interface FingerprintCallback {
    void onSucceeded();

    void onFailed(int retryCount);

    void onDisabled();

    void onTemporarilyDisabled();
}
