/*
 * Shows one AdMob rewarded ad that adds to the stored hide-unlock-screen allowance, then closes
 * itself. onCreate reads the ad unit ID from remote config, using the launching intent's action to
 * choose it, and starts a load. The load callback keeps the ad and hands it to showLoadedAd. When
 * a reward is earned, rewardAdAmount is added to count_reward_hide_unlock_screen and an
 * EmptySetting event is posted. When the load fails, handleLoadFailure shows a dialog and may
 * grant the same reward within a daily limit. Every exit passes through finishWithReason, whose
 * closing flag lets only the first reason take effect.
 */
package com.quavinia.touchlock.lite.ad;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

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

import org.greenrobot.eventbus.EventBus;

public class NewAdMobRewardAdsActivity extends AppCompatActivity {
    private String unitId;
    private RewardedAd rewardedAd;
    /**
     * Set once by finishWithReason and never cleared. The load callback checks it, so an ad that
     * arrives after the user pressed back or close is dropped instead of shown over a finishing
     * screen.
     */
    private boolean closing;
    /**
     * Becomes true only when AdMob reports the full-screen ad showed. finishWithReason uses it to
     * choose between the reward toast and the close analytics events.
     */
    private boolean adShowed;

    /**
     * @param reason btn_close, btn_back, rewarded, no_unit_id, failed_to_load
     */
    private synchronized void finishWithReason(String reason) {
        // Makes finishing happen once. If the reward callback and a back press both arrive, only
        // the first runs its side effects and finish(). synchronized stops two callers from both
        // passing this check.
        if (closing) {
            return;
        }
        closing = true;

        // After display, only "rewarded" has an effect. Before display, only the two user-close
        // reasons are logged. no_unit_id and failed_to_load match neither switch and just finish.
        if (adShowed) {
            switch (reason) {
                // rewarded in showLoadedAd()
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
        finishWithReason("btn_back");
    }

    public void onBtnCloseClick(View view) {
        finishWithReason("btn_close");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reward_ad);

        // String.valueOf turns a null action into "null", so the switch cannot throw. A missing or
        // unknown action matches no case and leaves unitId null.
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

        // Both null and empty fail this check. The return is needed because finish() does not stop
        // the rest of onCreate from starting a load.
        if (TextUtils.isEmpty(unitId)) {
            finishWithReason("no_unit_id");
            return;
        }

        final FullScreenContentCallback callback = new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // Recorded here so that a later "rewarded" close shows the toast instead of being
                // treated as an early exit.
                adShowed = true;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Set the ad reference to null so you don't show the ad a second time.
                rewardedAd = null;
            }
        };

        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                // The user has already left this screen, so the ad is not shown.
                if (closing) {
                    return;
                }

                rewardedAd = ad;

                // Attached before show() so the showed and dismissed events update adShowed and
                // rewardedAd.
                rewardedAd.setFullScreenContentCallback(callback);

                showLoadedAd();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // handleLoadFailure already finishes the activity. Clearing the reference
                // afterwards leaves showLoadedAd nothing to show.
                handleLoadFailure("onAdFailedToLoad", loadAdError);
                rewardedAd = null;
            }
        };

        RewardedAd.load(this, unitId,
                new AdRequest.Builder().build(), adLoadCallback);
    }

    /**
     * Either grants a consolation reward or shows a plain notice, and then finishes either way.
     * The grant needs enableRewardAdFailAward to be true and today's dailyCountFailGotReward to be
     * below rewardAdFailAwardDailyCount. For example, a limit of 3 allows grants at counts 0, 1
     * and 2, and the fourth failure of the day gets action_no_reward_ad.
     */
    public void handleLoadFailure(String startRewardedVideo, LoadAdError errorCode) {
        PreferenceStore preferenceStore = RemoteConfigManager.getInstance().getPreferenceStore();

        if (RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("enableRewardAdFailAward") &&
                preferenceStore.getDailyCount("dailyCountFailGotReward") < RemoteConfigManager.getInstance().getRemoteConfig().getLong("rewardAdFailAwardDailyCount")) {

            Intent intent = new Intent("action_no_reward_ad_but_got_reward", null, NewAdMobRewardAdsActivity.this, BasicDialogActivity.class);
            TouchLockCommons.startActivitySafely(NewAdMobRewardAdsActivity.this, intent);

            // Each consolation grant uses one of the day's slots, counted before the allowance is
            // raised.
            RemoteConfigManager.getInstance().getPreferenceStore().incrementDailyCount("dailyCountFailGotReward");
            // grant a reward
            preferenceStore.setLong("count_reward_hide_unlock_screen",
                    preferenceStore.getLongOrZero("count_reward_hide_unlock_screen") +
                            RemoteConfigManager.getInstance().getRemoteConfig().getLong("rewardAdAmount"));
            // Posted after the new count is stored, so EventBus subscribers see the updated value.
            EventBus.getDefault().post(new EmptySetting());
        } else {
            Intent intent = new Intent("action_no_reward_ad", null, NewAdMobRewardAdsActivity.this, BasicDialogActivity.class);
            TouchLockCommons.startActivitySafely(NewAdMobRewardAdsActivity.this, intent);
        }

        finishWithReason("failed_to_load");
    }

    public void showLoadedAd() {
        // Does nothing when no ad is held, for example after dismissal or a failed load cleared
        // the reference.
        if (rewardedAd != null) {
            rewardedAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    PreferenceStore preferenceStore = RemoteConfigManager.getInstance().getPreferenceStore();
                    // getLongOrZero lets the first grant start from 0. For example, a stored 2
                    // plus a rewardAdAmount of 3 stores 5.
                    preferenceStore.setLong("count_reward_hide_unlock_screen",
                            preferenceStore.getLongOrZero("count_reward_hide_unlock_screen") +
                                    RemoteConfigManager.getInstance().getRemoteConfig().getLong("rewardAdAmount"));

                    EventBus.getDefault().post(new EmptySetting());

                    // The toast appears here only because onAdShowedFullScreenContent has already
                    // set adShowed.
                    finishWithReason("rewarded");
                }
            });
        }
    }
}
