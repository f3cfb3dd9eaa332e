// Stand-in for the Google Mobile Ads SDK (AdMob): the reward a rewarded ad gives.
package com.google.android.gms.ads.rewarded;

/**
 * Has no amount or type, unlike the SDK's getAmount and getType.
 */
public class RewardItem {
}
