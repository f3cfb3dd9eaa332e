/*
 * Host for one MoPub interstitial, with the activity as its own listener. onCreate builds the ad
 * from the "adUnitID" extra and loads it. A loaded ad is shown at once, and failure or dismissal
 * finishes the activity. onDestroy releases the ad.
 */
package com.quavinia.touchlock.lite.ad;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

/**
 * Activity with no layout of its own, started after an unlock with the "adUnitID" extra. It loads
 * a MoPub interstitial, shows it once loaded, and finishes when the ad is dismissed or fails.
 */
public class MoPubInterstitialActivity extends Activity implements MoPubInterstitial.InterstitialAdListener {
    private MoPubInterstitial interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        interstitialAd = new MoPubInterstitial(this, getIntent().getStringExtra("adUnitID"));
        // The listener is set before load so every load callback reaches this activity.
        interstitialAd.setInterstitialAdListener(this);
        interstitialAd.load();
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        Log.d("mopub-ads", "onInterstitialLoaded");
        // Shown only when reported ready; otherwise the activity waits for a later callback.
        if (interstitial.isReady()) {
            interstitial.show();
        }
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        Log.d("mopub-ads", "onInterstitialFailed " + errorCode);
        // Failure finishes at once, leaving nothing on screen.
        finish();
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        Log.d("mopub-ads", "onInterstitialShown");
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        Log.d("mopub-ads", "onInterstitialClicked");
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        Log.d("mopub-ads", "onInterstitialDismissed");
        // Dismissal ends the activity after the ad closed.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy.
        interstitialAd.destroy();
        super.onDestroy();
    }
}
