/*
 * Maps a category/action/label/value event onto one Firebase Analytics event. The category is the
 * event name and the other three fields are its parameters.
 */
package com.quavinia.touchlock.lite.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavinia.touchlock.lite.MainApplication;

/**
 * Category/action/label/value events, logged as an analytics event named by the category.
 */
public class AnalyticsLogger2 {

    public static void logEvent(String category, String action, String label, long value) {
        // A fresh bundle per call, with fixed keys action, label and value.
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);
        bundle.putLong("value", value);
        // Uses the application context, so the call works from any caller.
        FirebaseAnalytics.getInstance(MainApplication.getInstance()).logEvent(category, bundle);
    }

    public static void logEvent(String category, String action, String label) {
        // Plain events count as 1.
        logEvent(category, action, label, 1L);
    }

    /**
     * The elapsed time is the value, in milliseconds.
     */
    public static void logTiming(String category, String action, String label, long millis) {
        // Same event shape as logEvent; for example, 250 ms becomes the value 250.
        logEvent(category, action, label, millis);
    }
}
