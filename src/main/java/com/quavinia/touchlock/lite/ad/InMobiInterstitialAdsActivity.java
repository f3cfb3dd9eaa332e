package com.quavinia.touchlock.lite.ad;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Map;

/**
 * Activity with no layout of its own. It builds an InMobiInterstitial in onCreate and stays open until
 * its onAdDismissed callback finishes it. Load and display failures also finish it; the other callbacks only
 * write to the log.
 */
public class InMobiInterstitialAdsActivity extends Activity {
    private InMobiInterstitial interstitialAd;


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Placement id handed to the InMobiInterstitial constructor. The rewarded activity passes a different
        // value.
        long interstitialPlacementId = 1650797961862L;

        // The anonymous listener holds a reference to this activity for as long as the InMobiInterstitial
        // keeps the listener.
        interstitialAd = new InMobiInterstitial(this, interstitialPlacementId, new InterstitialAdEventListener() {
            @Override
            public void onAdLoadSucceeded(InMobiInterstitial interstitialAd, AdMetaInfo adMetaInfo) {
                // This method is invoked when the server responds with a success and returns an Ad response to be displayed.
                // Shows the ad once it is ready.
                Log.d("inmobi-ads", "onAdLoadSuccessful with bid " + adMetaInfo.getBid());
                // isReady() is checked on the callback's parameter, but show() is called on the field. The
                // field is already assigned because the constructor has returned before load() runs.
                if (interstitialAd.isReady()) {
                    InMobiInterstitialAdsActivity.this.interstitialAd.show();
                } else {

                    Log.d("inmobi-ads", "onAdLoadSuccessful inMobiInterstitial not ready");
                }
            }

            @Override
            public void onUserLeftApplication(InMobiInterstitial interstitialAd) {
                // This method is invoked just before the app / activity goes in background.

                Log.d("inmobi-ads", "onUserWillLeaveApplication");

            }

            @Override
            public void onAdWillDisplay(InMobiInterstitial interstitialAd) {
                // This method is invoked when the ad is about to be shown.
                Log.d("inmobi-ads", "onAdWillDisplay");
            }

            @Override
            public void onRewardsUnlocked(InMobiInterstitial interstitialAd, Map<Object, Object> rewards) {
                // This method is invoked when the user should be rewarded with the rewards from the ad response.
                Log.d("inmobi-ads", "onRewardsUnlocked " + rewards);

            }

            @Override
            public void onAdLoadFailed(InMobiInterstitial interstitialAd, InMobiAdRequestStatus em) {
                Log.d("inmobi-ads", "Unable to load interstitial ad (error message: " + em.getMessage());
                InMobiInterstitialAdsActivity.this.finish();

            }

            @Override
            public void onAdDisplayed(InMobiInterstitial interstitialAd, AdMetaInfo adMetaInfo) {
                // This method is invoked when the ad is displayed.
                Log.d("inmobi-ads", "onAdDisplayed");


            }

            @Override
            public void onAdDisplayFailed(InMobiInterstitial interstitialAd) {
                // This method is invoked when the ad fails to display.
                Log.d("inmobi-ads", "onAdDisplayFailed");
                InMobiInterstitialAdsActivity.this.finish();

            }

            @Override
            public void onAdDismissed(InMobiInterstitial interstitialAd) {
                // This method is invoked when the ad is dismissed from fullscreen.
                // Closes this activity once the user dismisses the ad.
                InMobiInterstitialAdsActivity.this.finish();
                InMobiInterstitialAdsActivity.this.onDestroy();
                Log.d("inmobi-ads", "onAdDismissed");

            }

            @Override
            public void onAdClicked(InMobiInterstitial interstitialAd, Map<Object, Object> map) {
                // Only the size of the map is logged, not its contents.
                Log.d("inmobi-ads", "onAdClicked " + map.size());

            }

            @Override
            public void onAdFetchSuccessful(InMobiInterstitial interstitialAd, AdMetaInfo adMetaInfo) {

                Log.d("inmobi-ads", "onAdFetchSuccessful with bid " + adMetaInfo.getBid());

            }
        });

        // Called last, after the field and listener exist, so every callback sees the field
        // assigned.
        interstitialAd.load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
