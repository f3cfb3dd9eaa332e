/*
 * Sends an install-referrer broadcast to CampaignTrackingReceiver and reads back what it stored in
 * PreferenceStore. It checks the raw referrer string, the received flag and the five campaign
 * fields parsed from it.
 */
package com.quavinia.touchlock.lite.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.quavinia.touchlock.lite.AppTest;
import com.quavinia.touchlock.lite.MainReceiverTest;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The install referrer broadcast stores its campaign fields. */
public class CampaignTrackingReceiverTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = RemoteConfigManager.getInstance().getPreferenceStore();

    /**
     * Sent through MainReceiverTest.broadcast to the receiver's class, addressed to this package,
     * with the string as the "referrer" extra.
     */
    private void receive(String referrer) throws InterruptedException {
        MainReceiverTest.broadcast(app, new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", referrer), CampaignTrackingReceiver.class.getName());
    }

    @Test
    public void installReferrerStoresItsCampaignFields() throws Exception {
        // The whole query is percent-encoded once (%3D is =, %26 is &). After decoding it splits
        // into five fields, and the %2B inside the content decodes to + and then reads as a space,
        // giving "ad 1".
        String referrer = "utm_source%3Dgoogle%26utm_medium%3Dcpc%26utm_campaign%3Dspring%26utm_term%3Dlock%26utm_content%3Dad%2B1";
        receive(referrer);
        assertTrue(prefs.getBoolean("toggle_campaign_tracking_received"));
        // The raw, still-encoded string is stored as it was received.
        assertEquals(referrer, prefs.getCampaignReferrer());
        assertEquals("google", prefs.getCampaignSource());
        assertEquals("cpc", prefs.getCampaignMedium());
        assertEquals("spring", prefs.getCampaignCampaign());
        assertEquals("lock", prefs.getCampaignTerm());
        assertEquals("ad 1", prefs.getCampaignContent());
    }

    /** A referrer that can't be decoded is kept raw, with every field empty. */
    @Test
    public void undecodableReferrerIsKeptWithEmptyFields() throws Exception {
        // A % followed by only one hex digit is an incomplete escape, so decoding fails here.
        receive("utm_source=a%2");
        assertTrue(prefs.getBoolean("toggle_campaign_tracking_received"));
        assertEquals("utm_source=a%2", prefs.getCampaignReferrer());
        assertEquals("", prefs.getCampaignSource());
    }
}
