/*
 * Sends intents only to the companion package. parseIntent turns an intent URI into an intent, and
 * sendToQueen skips null before broadcasting. launchQueen starts the companion's launcher activity
 * and reports the outcome as a result string.
 */
package com.quavinia.touchlock.lite.tianue;

import android.content.Intent;
import android.text.TextUtils;

import com.quavinia.touchlock.lite.ErrorLogger;
import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.TouchLockCommons;

/**
 * Sends intents to the companion app com.quavinia.castle.
 */
public class QueenIntentHandler {
    private static final String QUEEN_PACKAGE = "com.quavinia.castle";

    /**
     * The payload is an intent URI. Returns null when it is empty or does not parse.
     */
    public static Intent parseIntent(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            Intent intent = Intent.parseUri(data, 0);
            // Any package set inside the URI is replaced, so the parsed intent can only go to the
            // companion.
            intent.setPackage(QUEEN_PACKAGE);
            return intent;
        } catch (Throwable t) {
            // Any parse failure is reported and gives null, which sendToQueen then skips.
            ErrorLogger.reportError("KingLogRemoteMessage", t);
            return null;
        }
    }

    public static void sendIntent(Intent intent) {
        // Setting the package makes the broadcast go only to the companion app.
        intent.setPackage(QUEEN_PACKAGE);
        MainApplication.getInstance().sendBroadcast(intent);
    }

    public static void sendToQueen(Intent intent) {
        if (intent != null) {
            sendIntent(intent);
        }
    }

    /**
     * Returns "result_success" when the companion app was started, "result_not_installed" when it
     * has no launcher activity here.
     */
    public static String launchQueen() {
        Intent intent = MainApplication.getInstance().getPackageManager().getLaunchIntentForPackage(QUEEN_PACKAGE);
        // getLaunchIntentForPackage gives null when the package is not installed or has no
        // launcher activity.
        if (intent == null) {
            return "result_not_installed";
        }
        // NEW_TASK is needed because the start uses the application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // "result_failed" is returned when the companion exists but the start does not succeed.
        return TouchLockCommons.startActivitySafely(MainApplication.getInstance(), intent) ? "result_success" : "result_failed";
    }

    /**
     * Tells the companion app that this app's accessibility service is on.
     */
    public static void onAccessibilityEnabled() {
        sendIntent(new Intent(QUEEN_PACKAGE + ".ACTION_ACCESSIBILITY_ENABLED"));
    }
}
