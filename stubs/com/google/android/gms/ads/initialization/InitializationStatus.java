// Stand-in for the Google Mobile Ads SDK (AdMob): the status handed to the initialization listener.
package com.google.android.gms.ads.initialization;

/**
 * Carries no adapter statuses, unlike the SDK, whose status offers getAdapterStatusMap.
 */
public class InitializationStatus {
}
