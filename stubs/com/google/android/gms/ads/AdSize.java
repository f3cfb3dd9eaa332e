// Stand-in for the Google Mobile Ads SDK (AdMob): a banner size.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();
}
