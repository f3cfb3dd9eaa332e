/*
 * Reads the AdMob reward unit ID for the launching intent's action and initializes the Mobile Ads
 * SDK, but loads and shows no ad itself. If the ID is missing, the screen closes at once. Back and
 * the close button both go through closeWithReason, which logs the click and finishes only once.
 */
package com.quavinia.touchlock.lite.ad;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.base.BaseAppCompatActivity;
import com.quavinia.touchlock.lite.notification.NotificationHelper;

public class RewardAdActivity extends BaseAppCompatActivity {
    private String unitId;
    /**
     * Set once by closeWithReason so that repeated back or close events do not log or finish
     * twice.
     */
    private boolean closing;
    /**
     * Nothing in this class sets it to true, so closeWithReason always takes the logging branch.
     */
    private boolean adShowed;

    /**
     * @param reason btn_close, btn_back, no_unit_id
     */
    private synchronized void closeWithReason(String reason) {
        // Only the first call runs. synchronized keeps two callers from both passing this check.
        if (closing) {
            return;
        }
        closing = true;

        if (adShowed) {
            switch (reason) {
                // reward granted
                case "rewarded":
                    NotificationHelper.showRewardAdToast();
                    break;
            }
        } else {
            // Only btn_close and btn_back are logged. no_unit_id falls through and just finishes.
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
        closeWithReason("btn_back");
    }

    public void onBtnCloseClick(View view) {
        closeWithReason("btn_close");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reward_ad);

        // The completion listener is empty, so nothing here waits on or reacts to initialization
        // finishing.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // String.valueOf turns a null action into "null". An unknown action matches no case and
        // leaves unitId null.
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

        // No return follows because nothing after this check depends on a unit ID.
        if (TextUtils.isEmpty(unitId)) {
            closeWithReason("no_unit_id");
        }
    }

    /**
     * The lifecycle overrides below only call super and add no behaviour.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
