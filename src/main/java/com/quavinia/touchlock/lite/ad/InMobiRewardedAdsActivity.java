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
 * Same flow as the interstitial activity. Only the placement id and the log tag differ. The
 * activity shows no layout and closes from the onAdDismissed, onAdLoadFailed and onAdDisplayFailed callbacks.
 */
public class InMobiRewardedAdsActivity extends Activity {
    private InMobiInterstitial rewardedAd;


    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Placement id for the rewarded InMobiInterstitial. It differs from the one the interstitial
        // activity uses.
        long rewardedPlacementId = 1633266778439L;

        rewardedAd = new InMobiInterstitial(this, rewardedPlacementId, new InterstitialAdEventListener() {
            @Override
            public void onAdLoadSucceeded(InMobiInterstitial interstitialAd, AdMetaInfo adMetaInfo) {
                // This method is invoked when the server responds with a success and returns an Ad response to be displayed.
                // Shows the ad once it is ready.
                Log.d("inmobi-reward-ads", "onAdLoadSuccessful with bid " + adMetaInfo.getBid());
                // The parameter is named interstitialAd, but it is this rewarded object. isReady() is
                // read from the parameter, while show() is called on the field, which is already set.
                if (interstitialAd.isReady()) {
                    rewardedAd.show();
                } else {

                    Log.d("inmobi-reward-ads", "onAdLoadSuccessful inMobiInterstitial not ready");
                }
            }

            @Override
            public void onUserLeftApplication(InMobiInterstitial interstitialAd) {
                // This method is invoked just before the app / activity goes in background.

                Log.d("inmobi-reward-ads", "onUserWillLeaveApplication");

            }

            @Override
            public void onAdWillDisplay(InMobiInterstitial interstitialAd) {
                // This method is invoked when the ad is about to be shown.
                Log.d("inmobi-reward-ads", "onAdWillDisplay");
            }

            // Rewards are only logged here, and nothing else in this class reads them.
            @Override
            public void onRewardsUnlocked(InMobiInterstitial interstitialAd, Map<Object, Object> rewards) {
                // This method is invoked when the user should be rewarded with the rewards from the ad response.
                Log.d("inmobi-reward-ads", "onRewardsUnlocked " + rewards);

            }

            @Override
            public void onAdLoadFailed(InMobiInterstitial interstitialAd, InMobiAdRequestStatus em) {
                Log.d("inmobi-reward-ads", "Unable to load interstitial ad (error message: " + em.getMessage());
                InMobiRewardedAdsActivity.this.finish();

            }

            @Override
            public void onAdDisplayed(InMobiInterstitial interstitialAd, AdMetaInfo adMetaInfo) {
                // This method is invoked when the ad is displayed.
                Log.d("inmobi-reward-ads", "onAdDisplayed");


            }

            @Override
            public void onAdDisplayFailed(InMobiInterstitial interstitialAd) {
                // This method is invoked when the ad fails to display.
                Log.d("inmobi-reward-ads", "onAdDisplayFailed");
                InMobiRewardedAdsActivity.this.finish();

            }

            @Override
            public void onAdDismissed(InMobiInterstitial interstitialAd) {
                // This method is invoked when the ad is dismissed from fullscreen.
                // Closes this activity once the user dismisses the ad.
                InMobiRewardedAdsActivity.this.finish();
                InMobiRewardedAdsActivity.this.onDestroy();
                Log.d("inmobi-reward-ads", "onAdDismissed");

            }

            @Override
            public void onAdClicked(InMobiInterstitial interstitialAd, Map<Object, Object> map) {
                Log.d("inmobi-reward-ads", "onAdClicked " + map.size());

            }

            @Override
            public void onAdFetchSuccessful(InMobiInterstitial interstitialAd, AdMetaInfo adMetaInfo) {

                Log.d("inmobi-reward-ads", "onAdFetchSuccessful with bid " + adMetaInfo.getBid());

            }
        });

        // Runs after the field and listener are set up, so callbacks never see an unassigned
        // field.
        rewardedAd.load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
