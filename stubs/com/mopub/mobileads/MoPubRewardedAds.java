// Stand-in for the MoPub SDK: rewarded ads by unit id; a load answers on the main thread with a blank ad, and showing it reports started, the reward, and closed.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPubReward;

import java.util.Collections;

public class MoPubRewardedAds {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static MoPubRewardedAdListener listener;

    public static void setRewardedAdListener(MoPubRewardedAdListener rewardedAdListener) {
        listener = rewardedAdListener;
    }

    public static void loadRewardedAd(final String adUnitId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // Always succeeds; MoPub can report onRewardedAdLoadFailure instead.
                    listener.onRewardedAdLoadSuccess(adUnitId);
                }
            }
        });
    }

    public static void showRewardedAd(final String adUnitId) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // Started, reward and closed come at once; MoPub waits for the user to finish
                    // and close the ad.
                    listener.onRewardedAdStarted(adUnitId);
                    listener.onRewardedAdCompleted(Collections.singleton(adUnitId), new MoPubReward());
                    listener.onRewardedAdClosed(adUnitId);
                }
            }
        });
    }
}
