// Stand-in for AppLovin MAX: a native ad loader; a load answers on the main thread with a blank ad view.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;

public class MaxNativeAdLoader {
    private final Context context;
    private MaxNativeAdListener listener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.context = context;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * Always gives a blank view and ad, while MAX requests one for the unit id and may call
     * onNativeAdLoadFailed.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNativeAdLoaded(new MaxNativeAdView(context), new MaxAd());
                }
            }
        });
    }

    public void destroy(MaxAd ad) {
    }
}
