// Stand-in for the InMobi SDK: an interstitial or rewarded ad for a placement; a load answers on the main thread with a blank ad, and showing it reports displayed and dismissed.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

public class InMobiInterstitial {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final InterstitialAdEventListener listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdMetaInfo info = new AdMetaInfo();
                // Always succeeds, whatever the placement; InMobi can call onAdLoadFailed instead.
                listener.onAdFetchSuccessful(InMobiInterstitial.this, info);
                ready = true;
                listener.onAdLoadSucceeded(InMobiInterstitial.this, info);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdWillDisplay(InMobiInterstitial.this);
                listener.onAdDisplayed(InMobiInterstitial.this, new AdMetaInfo());
                // Dismissed at once with no rewards unlocked; InMobi waits for the user to close
                // the ad.
                listener.onAdDismissed(InMobiInterstitial.this);
            }
        });
    }
}
