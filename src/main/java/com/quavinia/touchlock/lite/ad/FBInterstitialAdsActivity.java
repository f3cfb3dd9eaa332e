/*
 * Host for one Audience Network interstitial. The ad and its listener are set up in onCreate, with
 * the unit id read from the "adUnitID" extra. Loading shows the ad, and an error or dismissal
 * finishes the activity. onDestroy releases the ad.
 */
package com.quavinia.touchlock.lite.ad;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Activity with no layout of its own, started after an unlock with the "adUnitID" extra. It loads
 * an Audience Network interstitial, shows it once loaded, and finishes when the ad is dismissed or
 * fails to load.
 */
public class FBInterstitialAdsActivity extends Activity {
    /**
     * Created in onCreate and destroyed in onDestroy; the listener also reads it to show the ad.
     */
    private InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        interstitialAd = new InterstitialAd(this, getIntent().getStringExtra("adUnitID"));
        // The listener goes in through the load config, so it is in place before any load callback
        // can fire.
        interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                Log.d("fb-ads", "onAdLoaded");
                // Shown only when the ad still reports itself loaded.
                if (interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                }
            }

            @Override
            public void onError(Ad ad, AdError error) {
                Log.d("fb-ads", "Unable to load interstitial ad (error message: " + error.getErrorMessage());
                // Finishing on error keeps this activity with no layout of its own from staying on
                // screen.
                finish();
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.d("fb-ads", "onInterstitialDisplayed");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                Log.d("fb-ads", "onInterstitialDismissed");
                // Dismissal is the normal end: the activity closes behind the ad.
                finish();
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d("fb-ads", "onAdClicked");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d("fb-ads", "onLoggingImpression");
            }
        }).build());
    }

    @Override
    protected void onDestroy() {
        // The ad is released before the activity's own teardown.
        interstitialAd.destroy();
        super.onDestroy();
    }
}
