/*
 * Builds Firebase Analytics events from a Bundle and logs them through the instance tied to the
 * application object. The item helpers put one label under ITEM_NAME, and logLevelEnd packs the
 * fields of a finished lock session into one LEVEL_END event.
 */
package com.quavinia.touchlock.lite.analytics;

import android.content.res.Configuration;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.lock.LockSession;

public class AnalyticsLogger {

    public static void logItemEvent(String eventName, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, id);
        FirebaseAnalytics.getInstance(MainApplication.getInstance()).logEvent(eventName, bundle);
    }

    public static void logItemEventWithOrientation(String eventName, String id, int orientation) {
        Bundle bundle = new Bundle();
        // Any orientation other than portrait, including undefined, is labeled landscape; for
        // example id "menu" in portrait gives "menu_portrait".
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, id + "_" + ((orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape"));
        FirebaseAnalytics.getInstance(MainApplication.getInstance()).logEvent(eventName, bundle);
    }

    public static void logViewItem(String id) {
        logItemEvent(FirebaseAnalytics.Event.VIEW_ITEM, id);
    }

    /**
     * getAdInfo() must not return null, because its state is read directly.
     */
    public static void logLevelEnd(LockSession session) {
        // Standard parameter keys carry session data: ORIGIN the lock source, METHOD the unlock
        // method, DESTINATION the last package, ITEM_NAME the lock scope, COUPON the ad state and
        // SCORE the duration in seconds.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ORIGIN, session.getLockSource());
        bundle.putString(FirebaseAnalytics.Param.METHOD, session.getUnlockMethod());
        bundle.putString(FirebaseAnalytics.Param.DESTINATION, session.getLastPackage());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, session.getLockScope());
        bundle.putString(FirebaseAnalytics.Param.COUPON, session.getAdInfo().state);
        bundle.putLong(FirebaseAnalytics.Param.SCORE, session.getLockDurationSeconds());
        FirebaseAnalytics.getInstance(MainApplication.getInstance()).logEvent(FirebaseAnalytics.Event.LEVEL_END, bundle);
    }

}
