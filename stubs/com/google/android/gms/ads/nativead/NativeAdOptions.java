// Stand-in for the Google Mobile Ads SDK (AdMob): native ad options; the stand-in's blank ads ignore them.
package com.google.android.gms.ads.nativead;

public class NativeAdOptions {
    public static final int NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE = 2;

    public static class Builder {
        public Builder setMediaAspectRatio(int ratio) {
            // The ratio is ignored here; the SDK applies it to the request.
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
