/*
 * Checks the report store behind getAppCacheStore. A start with a purchase writes a purchase
 * report, and listing drops empty and old entries. Retention reports of regular kinds are limited
 * to one per period, while other kinds are always stored.
 */
package com.quavinia.touchlock.lite.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavinia.touchlock.lite.AppTest;
import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.billing.PurchaseTest;
import com.quavinia.touchlock.lite.database.ThaKhoReportDao;
import com.quavinia.touchlock.lite.storage.PreferenceStore;
import com.quavinia.touchlock.lite.tracking.report.ReportEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

/**
 * Reports kept in the local report store. Nothing in the app shows them: the debug page
 * is hosted by no screen and reads job logs, not this store.
 */
public class ReportTest extends AppTest {

    private static List<ReportEvent> reports() {
        return RemoteConfigManager.getInstance().getAppCacheStore().listReports();
    }

    @Test
    public void theStartWithAPurchaseStoresAPurchaseReport() throws Exception {
        PurchaseTest.addTestPurchase();
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs posted main-looper work, including the purchase query that the BillingClient stub
        // queues, before the store is read.
        ShadowLooper.idleMainLooper();
        ReportEvent report = reports().get(0);
        // A purchase report must carry network code 1 and type 13, and its params must hold the
        // token and product id added by PurchaseTest.
        assertEquals(1, report.networkCode);
        assertEquals(13, report.typeCode);
        JSONObject params = new JSONObject(report.body).getJSONObject("params");
        assertEquals("token-1", params.getString("purchase_token"));
        assertEquals(PurchaseTest.MONTHLY, params.getString("product_id"));
    }

    @Test
    public void expiredAndEmptyReportsAreNotKeptAndDeleteRemovesOne() {
        ThaKhoReportDao store = RemoteConfigManager.getInstance().getAppCacheStore();
        // One day is 86,400,000 ms. A new ReportEvent's timestamp can be shifted back from its
        // starting value: old goes 8 days back and recent 6 days back, and only recent must be
        // listed, which puts the cutoff between the two. An empty body is refused with -1.
        long day = 24L * 60 * 60 * 1000;
        ReportEvent old = new ReportEvent();
        old.body = "{}";
        old.timestamp -= 8 * day;
        ReportEvent recent = new ReportEvent();
        recent.body = "{\"n\":1}";
        recent.timestamp -= 6 * day;
        ReportEvent empty = new ReportEvent();
        empty.body = "";
        store.insertReport(old);
        long id = store.insertReport(recent);
        assertEquals(-1, store.insertReport(empty));

        List<ReportEvent> kept = reports();
        assertEquals(1, kept.size());
        assertEquals(id, kept.get(0).id);
        assertEquals("{\"n\":1}", kept.get(0).body);
        // Deleting the kept report must report one removal and leave the list empty.
        assertEquals(1, store.deleteReport(id));
        assertTrue(reports().isEmpty());
    }

    @Test
    public void regularRetentionReportsWaitForThePeriodOthersAlwaysGo() {
        PreferenceStore prefs = RemoteConfigManager.getInstance().getPreferenceStore();
        // The second launch falls inside the period and is dropped; type 10 marks the retention
        // report.
        AnalyticsReporter.reportRetention("launch");
        AnalyticsReporter.reportRetention("launch");
        assertEquals(1, reports().size());
        assertEquals(10, reports().get(0).typeCode);

        AnalyticsReporter.reportRetention("remote_messaging_action");
        assertEquals(2, reports().size());
        // 23 h 50 min after the last one a regular report goes again
        prefs.putLong("lastRetentionV2ReportTimestamp", System.currentTimeMillis() - (24 * 60 - 10) * 60 * 1000L);
        // (24*60-10)*60*1000 is 85,800,000 ms; a launch that long after the last one is stored, so
        // the period is no longer than 23 h 50 min.
        AnalyticsReporter.reportRetention("launch");
        assertEquals(3, reports().size());
    }
}
