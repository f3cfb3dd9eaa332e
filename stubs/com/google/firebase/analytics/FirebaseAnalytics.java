// Stand-in for Firebase Analytics: events and user properties are written to the log, nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static class Param {
        public static final String ITEM_NAME = "item_name";
        public static final String ORIGIN = "origin";
        public static final String METHOD = "method";
        public static final String DESTINATION = "destination";
        public static final String COUPON = "coupon";
        public static final String SCORE = "score";
    }

    public static class Event {
        public static final String VIEW_ITEM = "view_item";
        public static final String LEVEL_END = "level_end";
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        // Written to logcat only; Firebase queues the event for upload.
        Log.d("FirebaseAnalytics", "event " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        // Logged only, never stored or sent.
        Log.d("FirebaseAnalytics", "user property " + name + "=" + value);
    }
}
