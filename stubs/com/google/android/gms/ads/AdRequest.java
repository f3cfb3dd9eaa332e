// Stand-in for the Google Mobile Ads SDK (AdMob): an ad request; there is no ad server, so it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
