/*
 * Shows a rewarded ad from AppLovin MAX, MoPub or AdMob, with the source chosen by
 * AdUtils.pickAdSource("reward_ad"), then closes itself. onCreate sets up and loads only the
 * matching source. Each source's load-success callback shows the ad unless the user has already
 * left. Each load failure goes to handleLoadFailure. MAX and MoPub rewards go to grantReward, and
 * AdMob rewards to the inline listener in showRewardedAd. The AdMob branch reads its own unit ID
 * from remote config by intent action instead of using the picked one. Every exit passes through
 * closeAd, where the closing flag lets only the first reason take effect.
 */
package com.quavinia.touchlock.lite.ad;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.notification.NotificationHelper;
import com.quavinia.touchlock.lite.setting.event.EmptySetting;
import com.quavinia.touchlock.lite.storage.PreferenceStore;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedAdListener;
import com.mopub.mobileads.MoPubRewardedAds;

import org.greenrobot.eventbus.EventBus;

import java.util.Set;

public class NewRewardAdsActivity extends AppCompatActivity {
    private String unitId;
    private MaxRewardedAd maxAd;
    /**
     * Held only on the AdMob path. It is set on load and cleared on dismissal or load failure.
     */
    private RewardedAd admobAd;
    /**
     * Set once by closeAd. Load callbacks on every source check it, so an ad that arrives after
     * the user left is not shown.
     */
    private boolean closing;
    /**
     * Only the AdMob show callback sets it. closeAd reads it to choose between the reward toast
     * and the close analytics events.
     */
    private boolean adShowed;
    /**
     * Listeners are held in fields so they live as long as the activity that registered them.
     */
    private MaxRewardedAdListener maxListener;
    private MoPubRewardedAdListener moPubListener;

    /**
     * @param reason btn_close, btn_back, rewarded, no_unit_id, failed_to_load
     */
    private synchronized void closeAd(String reason) {
        // Makes closing happen once. For example, when a reward and an ad-hidden event both
        // arrive, only the first call logs, toasts and finishes. synchronized stops concurrent
        // callers from both passing the check.
        if (closing) {
            return;
        }
        closing = true;

        // After display, only "rewarded" produces a toast. Before display, only btn_close and
        // btn_back are logged. The other reasons just finish.
        if (adShowed) {
            switch (reason) {
                // rewarded in showRewardedAd() or grantReward()
                case "rewarded":
                    NotificationHelper.showRewardAdToast();
                    break;
            }
        } else {
            switch (reason) {
                // close button clicked
                case "btn_close":
                    AnalyticsLogger2.logEvent("reward_ad_activity_close", "click_close_icon", "", 1L);
                    break;

                // back button clicked
                case "btn_back":
                    AnalyticsLogger2.logEvent("reward_ad_activity_close", "click_back_key", "", 1L);
                    break;
            }
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        closeAd("btn_back");
    }

    public void onBtnCloseClick(View view) {
        closeAd("btn_close");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reward_ad);

        // An empty unit ID from the picker ends the screen before any ad SDK is touched.
        AdSourceInfo adSourceInfo = AdUtils.pickAdSource("reward_ad");

        if (TextUtils.isEmpty(adSourceInfo.adUnitId)) {
            closeAd("no_unit_id");
            return;
        }

        // Each source string gets its own independent block, which builds that SDK's listener and
        // starts its load.
        if (adSourceInfo.adSource == "max_reward_ad") {
            maxAd = MaxRewardedAd.getInstance(adSourceInfo.adUnitId, this);
            maxListener = new MaxRewardedAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    // showAd() is called only when MAX reports the ad ready and the user is still
                    // here.
                    if (!closing && maxAd.isReady()) {
                        maxAd.showAd();
                    }
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    // The MAX error is passed on as text. handleLoadFailure decides between a
                    // consolation reward and a plain notice, then closes.
                    handleLoadFailure("MoPub onRewardedAdLoadFailure", error.toString());
                }

                @Override
                public void onAdDisplayed(MaxAd maxAd) {
                }

                @Override
                public void onAdHidden(MaxAd maxAd) {
                    // A hidden ad ends the screen. If grantReward already closed it with
                    // "rewarded", the closing guard turns this call into a no-op.
                    closeAd("btn_close");
                }

                @Override
                public void onAdClicked(MaxAd maxAd) {
                }

                @Override
                public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                    // A display failure starts a new load. Success comes back through onAdLoaded
                    // and tries to show again. Failure ends in handleLoadFailure.
                    NewRewardAdsActivity.this.maxAd.loadAd();
                }

                @Override
                public void onRewardedVideoStarted(MaxAd maxAd) {
                }

                @Override
                public void onRewardedVideoCompleted(MaxAd maxAd) {
                }

                @Override
                public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
                    // The reward is stored and the screen closes from inside grantReward.
                    grantReward();
                }
            };
            maxAd.setListener(maxListener);
            maxAd.loadAd();
        }

        if (adSourceInfo.adSource == "mopub_reward_ad") {
            // The MoPub SDK is given this activity before the rewarded load starts.
            MoPub.onCreate(this);
            MoPubRewardedAds.loadRewardedAd(adSourceInfo.adUnitId);
            moPubListener = new MoPubRewardedAdListener() {
                @Override
                public void onRewardedAdStarted(String adUnitId) {
                }

                @Override
                public void onRewardedAdClosed(String adUnitId) {
                    closeAd("btn_close");
                }

                @Override
                public void onRewardedAdLoadSuccess(String adUnitId) {
                    // The unit ID shown is the picked one captured from onCreate, not the one the
                    // callback reports.
                    if (!closing) {
                        MoPubRewardedAds.showRewardedAd(adSourceInfo.adUnitId);
                    }
                }

                @Override
                public void onRewardedAdLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
                    // Same failure handling as the other sources, using the MoPub error code's
                    // text.
                    handleLoadFailure("MoPub onRewardedAdLoadFailure", errorCode.toString());
                }

                @Override
                public void onRewardedAdCompleted(Set<String> adUnitIds, MoPubReward reward) {
                    // Completion counts as the reward on the MoPub path, handled by the same
                    // grantReward as MAX.
                    grantReward();
                }

                @Override
                public void onRewardedAdShowError(String adUnitId, MoPubErrorCode errorCode) {
                }

                @Override
                public void onRewardedAdClicked(String adUnitId) {
                }
            };
            MoPubRewardedAds.setRewardedAdListener(moPubListener);
        }

        if (adSourceInfo.adSource == "admob_reward_ad") {
            // String.valueOf turns a null action into "null". Any unknown action leaves unitId
            // null, which the next check treats as missing.
            switch (String.valueOf(getIntent().getAction())) {
                case "action_portal": {
                    unitId = RemoteConfigManager.getInstance().getRemoteConfig().getString("newRewardAdHideUnlockScreenMainUnitId");
                    break;
                }
                case "action_setting": {
                    unitId = RemoteConfigManager.getInstance().getRemoteConfig().getString("newRewardAdHideUnlockScreenSettingUnitId");
                    break;
                }
                case "action_notification": {
                    unitId = RemoteConfigManager.getInstance().getRemoteConfig().getString("newRewardAdHideUnlockScreenNotificationUnitId");
                    break;
                }
                case "action_unlock_toast": {
                    unitId = RemoteConfigManager.getInstance().getRemoteConfig().getString("newRewardAdHideUnlockScreenUnlockUnitId");
                    break;
                }
            }

            // Return is needed so that no AdMob load starts after closeAd has begun finishing.
            if (TextUtils.isEmpty(unitId)) {
                closeAd("no_unit_id");
                return;
            }

            final FullScreenContentCallback callback = new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Lets closeAd("rewarded") show the toast on the AdMob path.
                    adShowed = true;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Set the ad reference to null so you don't show the ad a second time.
                    admobAd = null;
                }
            };

            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    // The user has already left this screen, so the ad is not shown.
                    if (closing) {
                        return;
                    }

                    admobAd = ad;

                    // The callback must be attached before showRewardedAd calls show(), so the
                    // showed and dismissed events are seen.
                    admobAd.setFullScreenContentCallback(callback);

                    showRewardedAd();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // handleLoadFailure finishes the screen, and the cleared reference leaves
                    // showRewardedAd nothing to show.
                    handleLoadFailure("onAdFailedToLoad", loadAdError.getMessage());
                    admobAd = null;
                }
            };

            RewardedAd.load(this, unitId,
                    new AdRequest.Builder().build(), adLoadCallback);
        }
    }

    /**
     * Takes the grant branch only when enableRewardAdFailAward is true and today's
     * dailyCountFailGotReward is below rewardAdFailAwardDailyCount. For example, a limit of 2
     * grants on the first two failures of a day and shows action_no_reward_ad after that. Both
     * branches start a dialog and then close.
     */
    public void handleLoadFailure(String startRewardedVideo, String errorCode) {
        PreferenceStore preferenceStore = RemoteConfigManager.getInstance().getPreferenceStore();

        if (RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("enableRewardAdFailAward") &&
                preferenceStore.getDailyCount("dailyCountFailGotReward") < RemoteConfigManager.getInstance().getRemoteConfig().getLong("rewardAdFailAwardDailyCount")) {

            Intent intent = new Intent("action_no_reward_ad_but_got_reward", null, NewRewardAdsActivity.this, BasicDialogActivity.class);
            TouchLockCommons.startActivitySafely(NewRewardAdsActivity.this, intent);

            // Each consolation grant takes one daily slot before the allowance is raised by
            // rewardAdAmount.
            RemoteConfigManager.getInstance().getPreferenceStore().incrementDailyCount("dailyCountFailGotReward");
            // grant a reward
            preferenceStore.setLong("count_reward_hide_unlock_screen",
                    preferenceStore.getLongOrZero("count_reward_hide_unlock_screen") +
                            RemoteConfigManager.getInstance().getRemoteConfig().getLong("rewardAdAmount"));
            EventBus.getDefault().post(new EmptySetting());
        } else {
            Intent intent = new Intent("action_no_reward_ad", null, NewRewardAdsActivity.this, BasicDialogActivity.class);
            TouchLockCommons.startActivitySafely(NewRewardAdsActivity.this, intent);
        }

        closeAd("failed_to_load");
    }

    /**
     * Adds rewardAdAmount to the stored allowance, starting from 0 if nothing is stored. It then
     * bumps count_reward_ad_display while that count is at or below rewardAdDisplayDailyCount,
     * posts EmptySetting and closes. MAX and MoPub rewards reach it.
     */
    public void grantReward() {
        PreferenceStore preferenceStore = RemoteConfigManager.getInstance().getPreferenceStore();
        preferenceStore.setLong("count_reward_hide_unlock_screen",
                preferenceStore.getLongOrZero("count_reward_hide_unlock_screen") +
                        RemoteConfigManager.getInstance().getRemoteConfig().getLong("rewardAdAmount"));

        // The comparison is <=. With a limit of 5, increments happen at stored values 0 through 5,
        // so the count stops at 6.
        if (preferenceStore.getLongOrZero("count_reward_ad_display") <=
                RemoteConfigManager.getInstance().getRemoteConfig().getLong("rewardAdDisplayDailyCount")) {
            RemoteConfigManager.getInstance().getPreferenceStore().incrementLong("count_reward_ad_display");
        }
        EventBus.getDefault().post(new EmptySetting());

        // The closing guard means a later ad-hidden or ad-closed callback will not close again.
        closeAd("rewarded");
    }

    /**
     * AdMob only. Does nothing when admobAd is null. Its reward listener adds the allowance
     * inline, so count_reward_ad_display is not changed on this path.
     */
    public void showRewardedAd() {
        if (admobAd != null) {
            admobAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    PreferenceStore preferenceStore = RemoteConfigManager.getInstance().getPreferenceStore();
                    preferenceStore.setLong("count_reward_hide_unlock_screen",
                            preferenceStore.getLongOrZero("count_reward_hide_unlock_screen") +
                                    RemoteConfigManager.getInstance().getRemoteConfig().getLong("rewardAdAmount"));

                    EventBus.getDefault().post(new EmptySetting());

                    // Shows the toast because onAdShowedFullScreenContent has set adShowed by the
                    // time a reward is earned.
                    closeAd("rewarded");
                }
            });
        }
    }

}
