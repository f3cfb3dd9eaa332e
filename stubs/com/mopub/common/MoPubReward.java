// Stand-in for the MoPub SDK: the reward a rewarded ad gives.
package com.mopub.common;

/**
 * No label or amount, unlike MoPub's reward.
 */
public class MoPubReward {
}
