// Stand-in for the Google Mobile Ads SDK (AdMob): a load error; a blank ad always loads here, so none is made.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
