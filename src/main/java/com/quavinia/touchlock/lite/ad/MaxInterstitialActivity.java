/*
 * Host for one MAX interstitial. The unit id comes from the "adUnitID" extra and the listener is
 * set before loading. A loaded ad is shown, and a load failure, display failure or hide finishes
 * the activity. onDestroy releases the ad.
 */
package com.quavinia.touchlock.lite.ad;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

/**
 * Activity with no layout of its own, started after an unlock with the "adUnitID" extra. It loads
 * a MAX interstitial, shows it once loaded, and finishes when the ad is hidden or fails.
 */
public class MaxInterstitialActivity extends Activity {
    /**
     * Lives from onCreate to onDestroy; the listener reads it to check readiness and show the ad.
     */
    private MaxInterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        interstitialAd = new MaxInterstitialAd(getIntent().getStringExtra("adUnitID"), this);
        // The listener is set before loadAd, so the load result cannot arrive unheard.
        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                Log.d("max-ads", "onAdLoaded");
                // Shown only if the ad is ready when the load callback runs.
                if (interstitialAd.isReady()) {
                    interstitialAd.showAd();
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                Log.d("max-ads", "onAdLoadFailed " + adUnitId);
                // A failed load ends the activity, since it has nothing else to show.
                finish();
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                Log.d("max-ads", "onAdDisplayed");
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                Log.d("max-ads", "onAdHidden");
                // Hiding is the normal end once the ad was seen.
                finish();
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                Log.d("max-ads", "onAdClicked");
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                Log.d("max-ads", "onAdDisplayFailed");
                // A display failure also finishes, as no hide callback will follow it.
                finish();
            }
        });
        interstitialAd.loadAd();
    }

    @Override
    protected void onDestroy() {
        // Released before super so the ad stops before the activity is torn down.
        interstitialAd.destroy();
        super.onDestroy();
    }
}
