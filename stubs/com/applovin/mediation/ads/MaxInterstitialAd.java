// Stand-in for AppLovin MAX: an interstitial; a load answers on the main thread with a blank ad, and showing it reports displayed and hidden.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MaxAdListener listener;
    private MaxAd ad;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /**
     * Always loads a blank ad, while AppLovin MAX requests one and may call onAdLoadFailed.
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
        // Hidden fires right after displayed; in MAX it waits until the user closes the ad.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdDisplayed(shown);
                    listener.onAdHidden(shown);
                }
            }
        });
    }

    public void destroy() {
        ad = null;
        listener = null;
    }
}
