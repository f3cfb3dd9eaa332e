// Stand-in for the MoPub SDK: the rewarded ad callbacks.
package com.mopub.mobileads;

import com.mopub.common.MoPubReward;

import java.util.Set;

public interface MoPubRewardedAdListener {
    void onRewardedAdStarted(String adUnitId);

    void onRewardedAdClosed(String adUnitId);

    void onRewardedAdLoadSuccess(String adUnitId);

    void onRewardedAdLoadFailure(String adUnitId, MoPubErrorCode errorCode);

    void onRewardedAdCompleted(Set<String> adUnitIds, MoPubReward reward);

    void onRewardedAdShowError(String adUnitId, MoPubErrorCode errorCode);

    void onRewardedAdClicked(String adUnitId);
}
