// Stand-in for the Google Mobile Ads SDK (AdMob): a blank native ad, with empty texts.
package com.google.android.gms.ads.nativead;

public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public String getHeadline() {
        // Always empty here; the SDK gives the loaded ad's text.
        return "";
    }

    public String getBody() {
        return "";
    }

    public String getCallToAction() {
        return "";
    }
}
