package com.quavinia.touchlock.lite.ad;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

/**
 * Activity with no layout of its own. It builds a d_2 object in onCreate and stays open until that
 * object's e() callback finishes it. The other callbacks only write to the log.
 */
public class InMobiInterstitialAdsActivity extends Activity {
    private e.e.a.d_2 interstitialAd;


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Placement id handed to the d_2 constructor. The rewarded activity passes a different
        // value.
        long interstitialPlacementId = 1650797961862L;

        // The anonymous listener holds a reference to this activity for as long as the d_2 object
        // keeps the listener.
        interstitialAd = new e.e.a.d_2(this, interstitialPlacementId, new e.e.a.g.b() {
            @Override
            public void l(e.e.a.d_2 interstitialAd, e.e.a.a adMetaInfo) {
                // This method is invoked when the server responds with a success and returns an Ad response to be displayed.
                // Shows the ad once it is ready.
                Log.d("inmobi-ads", "onAdLoadSuccessful with bid " + adMetaInfo.a());
                // c() is checked on the callback's parameter, but e() is called on the field. The
                // field is already assigned because the constructor has returned before d() runs.
                if (interstitialAd.c()) {
                    InMobiInterstitialAdsActivity.this.interstitialAd.e();
                } else {

                    Log.d("inmobi-ads", "onAdLoadSuccessful inMobiInterstitial not ready");
                }
            }

            @Override
            public void p(e.e.a.d_2 interstitialAd) {
                // This method is invoked just before the app / activity goes in background.

                Log.d("inmobi-ads", "onUserWillLeaveApplication");

            }

            @Override
            public void n(e.e.a.d_2 interstitialAd) {
                // This method is invoked when the ad is about to be shown.
                Log.d("inmobi-ads", "onAdWillDisplay");
            }

            @Override
            public void o(e.e.a.d_2 interstitialAd, Map<Object, Object> rewards) {
                // This method is invoked when the user should be rewarded with the rewards from the ad response.
                Log.d("inmobi-ads", "onRewardsUnlocked " + rewards);

            }

            @Override
            public void k(e.e.a.d_2 interstitialAd, e.e.a.b em) {
                Log.d("inmobi-ads", "Unable to load interstitial ad (error message: " + em.a());

            }

            @Override
            public void h(e.e.a.d_2 interstitialAd, e.e.a.a adMetaInfo) {
                // This method is invoked when the ad is displayed.
                Log.d("inmobi-ads", "onAdDisplayed");


            }

            @Override
            public void f(e.e.a.d_2 interstitialAd) {
                // This method is invoked when the ad fails to display.
                Log.d("inmobi-ads", "onAdDisplayFailed");

            }

            @Override
            public void e(e.e.a.d_2 interstitialAd) {
                // This method is invoked when the ad is dismissed from fullscreen.
                // Closes this activity once the user dismisses the ad.
                InMobiInterstitialAdsActivity.this.finish();
                InMobiInterstitialAdsActivity.this.onDestroy();
                Log.d("inmobi-ads", "onAdDismissed");

            }

            @Override
            public void d(e.e.a.d_2 interstitialAd, Map<Object, Object> map) {
                // Only the size of the map is logged, not its contents.
                Log.d("inmobi-ads", "onAdClicked " + map.size());

            }

            @Override
            public void j(e.e.a.d_2 interstitialAd, e.e.a.a adMetaInfo) {

                Log.d("inmobi-ads", "onAdFetchSuccessful with bid " + adMetaInfo.a());

            }
        });

        // Called last, after the field and listener exist, so every callback sees the field
        // assigned.
        interstitialAd.d();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
