/*
 * Base for ad loaders that sets a one-time, process-wide flag once a non-empty ad app id is
 * supplied.
 */
package com.quavinia.touchlock.lite.ad;

import android.text.TextUtils;

import com.quavinia.touchlock.lite.ErrorLogger;

abstract class AdInitializer {
    /**
     * Static, so every subclass instance shares it.
     */
    private static boolean initialized;

    void initialize2(String adMobAppId) {
        if (initialized || TextUtils.isEmpty(adMobAppId)) {
            return;
        }
        try {
            // Only marks the ads as initialized once
            initialized = true;
        } catch (Throwable e) {
            ErrorLogger.reportError("KingLogAd", e);
        }
    }
}
