/*
 * Handles a broadcast carrying a "referrer" extra and parses it on a new thread into utm_campaign,
 * utm_source, utm_medium, utm_term and utm_content values. Each of these, along with the raw
 * referrer and a received flag, is written to the PreferenceStore that RemoteConfigManager
 * provides. Missing values are stored as empty strings. A short tag built from source, medium and
 * campaign is then set as a Firebase Analytics user property.
 */
package com.quavinia.touchlock.lite.campaign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavinia.touchlock.lite.ErrorLogger;
import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

import java.net.URLDecoder;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // getStringExtra can still return null here; the ReferrerTask constructor turns null or
        // empty into "".
        String referrer = intent != null ? intent.getStringExtra("referrer") : "";
        ReferrerTask task = new ReferrerTask(referrer);
        // The parsing and storing run on the new thread, and onReceive returns without waiting for
        // it.
        task.start();
    }

    private static class ReferrerTask extends Thread {

        private String referrer;
        private PreferenceStore settings;

        public ReferrerTask(String referrer) {
            this.referrer = TextUtils.isEmpty(referrer) ? "" : referrer;
            settings = RemoteConfigManager.getInstance().getPreferenceStore();
        }

        @Override
        public void run() {

            // These defaults stay in place if parsing throws before a parameter is read.
            String campaign = "";
            String source = "";
            String medium = "";
            String term = "";
            String content = "";
            try {
                // The referrer is a URL-encoded query string; prefix "?" so Uri can parse it.
                Uri uri = Uri.parse("?" + URLDecoder.decode(referrer, "UTF-8"));
                campaign = uri.getQueryParameter("utm_campaign");
                source = uri.getQueryParameter("utm_source");
                medium = uri.getQueryParameter("utm_medium");
                term = uri.getQueryParameter("utm_term");
                content = uri.getQueryParameter("utm_content");
            } catch (UnsupportedOperationException ignored) {
            } catch (NullPointerException ignored) {
            } catch (Throwable tr) {
                ErrorLogger.reportError("KingLogCommons", tr);
            }

            // getQueryParameter returns null for an absent key, so each value falls back to ""
            // before it is stored.
            campaign = campaign == null ? "" : campaign;
            source = source == null ? "" : source;
            medium = medium == null ? "" : medium;
            term = term == null ? "" : term;
            content = content == null ? "" : content;

            // The received flag and all fields are written even when the referrer was empty or
            // parsing failed.
            settings.putBoolean("toggle_campaign_tracking_received", true);
            settings.setCampaignReferrer(referrer);
            settings.setCampaignCampaign(campaign);
            settings.setCampaignSource(source);
            settings.setCampaignMedium(medium);
            settings.setCampaignTerm(term);
            settings.setCampaignContent(content);

            // A comma is added only after an earlier part, so source "google", medium "cpc" and no
            // campaign give "s:google,m:cpc"; term and content are left out.
            String tag = "";
            if (!TextUtils.isEmpty(source)) {
                tag += "s:" + source;
            }
            if (!TextUtils.isEmpty(medium)) {
                tag += (TextUtils.isEmpty(tag) ? "" : ",") + "m:" + medium;
            }
            if (!TextUtils.isEmpty(campaign)) {
                tag += (!TextUtils.isEmpty(tag) ? "," : "") + "c:" + campaign;
            }
            if (!TextUtils.isEmpty(tag)) {
                FirebaseAnalytics.getInstance(MainApplication.getInstance())
                        .setUserProperty("campaign_tracking", tag);
            }
        }

    }

}
