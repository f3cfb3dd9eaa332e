// Stand-in for the Google Mobile Ads SDK (AdMob): told when initializing is complete.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
