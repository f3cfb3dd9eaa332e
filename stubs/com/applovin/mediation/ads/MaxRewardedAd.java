// Stand-in for AppLovin MAX: a rewarded ad per unit id; a load answers on the main thread with a blank ad, and showing it reports displayed, the reward, and hidden.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MaxRewardedAdListener listener;
    private MaxAd ad;

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd rewardedAd = instances.get(adUnitId);
        if (rewardedAd == null) {
            rewardedAd = new MaxRewardedAd();
            instances.put(adUnitId, rewardedAd);
        }
        return rewardedAd;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    /**
     * Always loads a blank ad, while AppLovin MAX requests one for the unit and may call
     * onAdLoadFailed.
     */
    public void loadAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ad = new MaxAd();
                if (listener != null) {
                    listener.onAdLoaded(ad);
                }
            }
        });
    }

    public boolean isReady() {
        return ad != null;
    }

    public void showAd() {
        final MaxAd shown = ad;
        if (shown == null) {
            return;
        }
        ad = null;
        // The whole sequence, reward included, fires at once with nothing shown; in MAX the reward
        // and hidden come only as the user watches and closes the ad.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdDisplayed(shown);
                    listener.onRewardedVideoStarted(shown);
                    listener.onRewardedVideoCompleted(shown);
                    listener.onUserRewarded(shown, new MaxReward());
                    listener.onAdHidden(shown);
                }
            }
        });
    }
}
