/*
 * Builds analytics payloads and inserts them into the app cache store. Every public method first
 * looks up a ReportSession for a fixed numeric type and does nothing when there is none. Otherwise
 * it gets a ReportBuilder from the session's factory, adds fields, events or params, and passes
 * the built string to sendEvent. The only shared state is the retention timestamp in the
 * preference store, which reportLock guards.
 */
package com.quavinia.touchlock.lite.tracking;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.tracking.report.ReportEvent;
import com.quavinia.touchlock.lite.tracking.session.ReportSession;

import java.util.concurrent.TimeUnit;

/**
 * Builds analytics reports and hands them to the event store.
 */

public class AnalyticsReporter {
    /**
     * Guards the read, compare and write of the last retention timestamp so that two concurrent
     * callers cannot both pass the throttle.
     */
    private static Object reportLock = new Object();

    /**
     * Wraps the payload with the session's id and category before inserting it into the cache
     * store.
     */
    private static void sendEvent(ReportSession s, String payload) {
        ReportEvent event = new ReportEvent();
        event.networkCode = s.id;
        event.typeCode = s.category;
        event.body = payload;

        RemoteConfigManager.getInstance().getAppCacheStore().insertReport(event);
    }

    public static void reportWithParams(AdEvent param) {
        ReportSession s = ReportSession.forType(12);

        if (s == null) {
            return;
        }

        ReportBuilder builder = s.builderFactory.create(true);

        builder.addEvent(param);

        sendEvent(s, builder.toString());
    }

    public static void reportSessionInfo() {
        ReportSession s = ReportSession.forType(2);

        if (s == null) {
            return;
        }

        ReportBuilder builder = s.builderFactory.create(false);

        builder.addField(17);
        builder.addField(25);
        builder.addField(26);

        sendEvent(s, builder.toString());
    }

    public static void reportRetention(String reportReason) {
        ReportSession s = ReportSession.forType(10);

        if (s == null) {
            return;
        }

        // Reasons "remote_messaging_action" and "debug" bypass the throttle; every other reason,
        // including unknown ones, is throttled.
        boolean isRegularReport = true;

        switch (reportReason) {
            case "remote_messaging_action":
            case "debug": {
                isRegularReport = false;
                break;
            }
        }

        long now = System.currentTimeMillis();

        // Regular reports are sent at most once per configured period (minus ten minutes)
        synchronized (reportLock) {
            // Example: with a configured period of 86400 seconds the window is 86,400,000 −
            // 600,000 = 85,800,000 ms. A regular report 23 hours after the last one returns here,
            // while one 23 hours 50 minutes or more later goes through.
            if (isRegularReport &&
                (now - RemoteConfigManager.getInstance().getPreferenceStore().getLong("lastRetentionV2ReportTimestamp") <
                 TimeUnit.SECONDS.toMillis(RemoteConfigManager.getInstance().getRemoteConfig().getLong("periodOfRetentionV2InSeconds")) -
                 TimeUnit.MINUTES.toMillis(10L))) {
                return;
            }

            // The timestamp is stored for bypassing reasons too, and before the payload is built,
            // so a debug report also restarts the regular window.
            RemoteConfigManager.getInstance().getPreferenceStore().putLong("lastRetentionV2ReportTimestamp", now);
        }

        ReportBuilder builder = s.builderFactory.create(false);

        sendEvent(s, builder.toString());
    }

    public static void reportExtras(AdEvent param) {
        ReportSession s = ReportSession.forType(5);

        if (s == null) {
            return;
        }

        ReportBuilder builder = s.builderFactory.create(true);

        builder.addEvent(param);

        sendEvent(s, builder.toString());
    }

    public static void reportLaunch() {
        ReportSession s = ReportSession.forType(1);

        if (s == null) {
            return;
        }

        ReportBuilder builder = s.builderFactory.create(false);

        sendEvent(s, builder.toString());
    }

    public static void reportPurchase(String productId, Purchase purchase) {
        if (!TextUtils.isEmpty(productId) && (purchase != null)) {
            // If no session exists for this type, the token is not stored either.
            ReportSession s = ReportSession.forType(13);

            if (s == null) {
                return;
            }

            // The same token from getPurchaseToken() is both saved locally and sent in the report.
            RemoteConfigManager.getInstance().getPreferenceStore().setPurchaseToken(purchase.getPurchaseToken());

            ReportBuilder builder = s.builderFactory.create(true);

            builder.addParam("purchase_token", purchase.getPurchaseToken());
            builder.addParam("product_id", productId);

            sendEvent(s, builder.toString());
        }
    }

    public static void reportStatus() {
        ReportSession s = ReportSession.forType(3);

        if (s == null) {
            return;
        }

        ReportBuilder builder = s.builderFactory.create(false);

        builder.addField(17);
        builder.addField(18);
        builder.addField(19);
        builder.addField(20);

        builder.addField(22);
        builder.addField(23);

        builder.addField(25);
        builder.addField(26);
        builder.addField(27);

        sendEvent(s, builder.toString());
    }

    public static void reportLockTimes() {
        ReportSession s = ReportSession.forType(4);

        if (s == null) {
            return;
        }

        ReportBuilder builder = s.builderFactory.create(false);

        AdEvent event = new AdEvent();
        event.setType(1000);
        // The lock count goes into a single event of type 1000 rather than into a builder field.
        event.putValue("lockTimes", RemoteConfigManager.getInstance().getPreferenceStore().getLongOrZero("lockedTimes"));

        builder.addEvent(event);

        sendEvent(s, builder.toString());
    }
}
