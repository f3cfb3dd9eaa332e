package com.quavinia.touchlock.lite.ad;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

/**
 * Same flow as the interstitial activity. Only the placement id and the log tag differ. The
 * activity shows no layout and closes only from the e() callback.
 */
public class InMobiRewardedAdsActivity extends Activity {
    private e.e.a.d_2 rewardedAd;


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Placement id for the rewarded d_2 object. It differs from the one the interstitial
        // activity uses.
        long rewardedPlacementId = 1633266778439L;

        rewardedAd = new e.e.a.d_2(this, rewardedPlacementId, new e.e.a.g.b() {
            @Override
            public void l(e.e.a.d_2 interstitialAd, e.e.a.a adMetaInfo) {
                // This method is invoked when the server responds with a success and returns an Ad response to be displayed.
                // Shows the ad once it is ready.
                Log.d("inmobi-reward-ads", "onAdLoadSuccessful with bid " + adMetaInfo.a());
                // The parameter is named interstitialAd, but it is this rewarded object. c() is
                // read from the parameter, while e() is called on the field, which is already set.
                if (interstitialAd.c()) {
                    rewardedAd.e();
                } else {

                    Log.d("inmobi-reward-ads", "onAdLoadSuccessful inMobiInterstitial not ready");
                }
            }

            @Override
            public void p(e.e.a.d_2 interstitialAd) {
                // This method is invoked just before the app / activity goes in background.

                Log.d("inmobi-reward-ads", "onUserWillLeaveApplication");

            }

            @Override
            public void n(e.e.a.d_2 interstitialAd) {
                // This method is invoked when the ad is about to be shown.
                Log.d("inmobi-reward-ads", "onAdWillDisplay");
            }

            // Rewards are only logged here, and nothing else in this class reads them.
            @Override
            public void o(e.e.a.d_2 interstitialAd, Map<Object, Object> rewards) {
                // This method is invoked when the user should be rewarded with the rewards from the ad response.
                Log.d("inmobi-reward-ads", "onRewardsUnlocked " + rewards);

            }

            @Override
            public void k(e.e.a.d_2 interstitialAd, e.e.a.b em) {
                Log.d("inmobi-reward-ads", "Unable to load interstitial ad (error message: " + em.a());

            }

            @Override
            public void h(e.e.a.d_2 interstitialAd, e.e.a.a adMetaInfo) {
                // This method is invoked when the ad is displayed.
                Log.d("inmobi-reward-ads", "onAdDisplayed");


            }

            @Override
            public void f(e.e.a.d_2 interstitialAd) {
                // This method is invoked when the ad fails to display.
                Log.d("inmobi-reward-ads", "onAdDisplayFailed");

            }

            @Override
            public void e(e.e.a.d_2 interstitialAd) {
                // This method is invoked when the ad is dismissed from fullscreen.
                // Closes this activity once the user dismisses the ad.
                InMobiRewardedAdsActivity.this.finish();
                InMobiRewardedAdsActivity.this.onDestroy();
                Log.d("inmobi-reward-ads", "onAdDismissed");

            }

            @Override
            public void d(e.e.a.d_2 interstitialAd, Map<Object, Object> map) {
                Log.d("inmobi-reward-ads", "onAdClicked " + map.size());

            }

            @Override
            public void j(e.e.a.d_2 interstitialAd, e.e.a.a adMetaInfo) {

                Log.d("inmobi-reward-ads", "onAdFetchSuccessful with bid " + adMetaInfo.a());

            }
        });

        // Runs after the field and listener are set up, so callbacks never see an unassigned
        // field.
        rewardedAd.d();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
