/*
 * Runs the steps before a rewarded ad: an intro dialog or consent dialog as needed, then a launch
 * of NewRewardAdsActivity. The placement comes from this activity's own intent data string.
 * launchNextStep chooses the step, and onActivityResult advances it whenever a dialog returns OK
 * with request code 985, 986 or 987. Any other result or code finishes the flow. When opened from
 * the notification with the red point, it first clears that flag and refreshes the notification.
 */
package com.quavinia.touchlock.lite.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavinia.touchlock.lite.ErrorLogger;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.base.BaseActivity;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.dialog.ImageButtonDialogActivity;
import com.quavinia.touchlock.lite.notification.NotificationHelper;

public class RewardAdInfoDialogActivity extends BaseActivity {
    private com.google.firebase.analytics.FirebaseAnalytics analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        // Clears the red point so the refreshed main notification no longer shows it.
        if (getIntent().getBooleanExtra("extra_from_notification_with_red_point", false)) {
            RemoteConfigManager.getInstance().getPreferenceStore().putBoolean("toggle_reward_ad_red_point", false);
            NotificationHelper.refreshMainNotification();
        }

        // The first pass may show an intro dialog. Later passes come from onActivityResult with
        // isFirstTime false.
        launchNextStep(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 987 is the image intro, 985 the consent dialog and 986 the basic intro. All three
        // continue the flow. A cancel or any other code ends it.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 985:
                case 986:
                case 987: {
                    launchNextStep(false);
                    break;
                }
                default: {
                    finish();
                }
            }
        } else {
            finish();
        }
    }

    private void launchNextStep(boolean isFirstTime) {
        // For example, with a stored allowance of 0 on the first pass, the image dialog opens with
        // 987. After OK, the second pass skips it and shows consent (985) if personalization is
        // unknown, otherwise it launches the ad.
        if (isFirstTime && RemoteConfigManager.getInstance().getPreferenceStore().getLongOrZero("count_reward_hide_unlock_screen") == 0) {
            Intent intent = new Intent("action_reward_ad", null, this, ImageButtonDialogActivity.class);
            TouchLockCommons.startActivityForResultSafely(this, intent, 987);
        } else {
            if (AdUtils.isAdPersonalizationUnknown()) {
                Intent intent = new Intent("action_set_consent_status", null, this, BasicDialogActivity.class);
                TouchLockCommons.startActivityForResultSafely(this, intent, 985);
            } else {
                // A first pass with an allowance above 0 and known consent shows the basic intro
                // (986) before the ad.
                if (isFirstTime) {
                    Intent intent = new Intent("action_reward_ad", null, this, BasicDialogActivity.class);
                    TouchLockCommons.startActivityForResultSafely(this, intent, 986);
                } else {
                    // The data string is used as the action of the ad activity's intent, so
                    // without it nothing is launched.
                    if (TextUtils.isEmpty(getIntent().getDataString())) {
                        ErrorLogger.logWarning("KingLogCommons", "no NewRewardAdActivity action was found");
                    } else {
                        // The source is picked here only for the analytics event.
                        // NewRewardAdsActivity picks again in its own onCreate.
                        AdSourceInfo adSourceInfo = AdUtils.pickAdSource("reward_ad");

                        Bundle bundle = new Bundle();
                        bundle.putString("ad_source", adSourceInfo.adSource);
                        bundle.putString("ad_placement", getIntent().getDataString());
                        analytics.logEvent("RewardAds", bundle);

                        Intent newRewardAdIntent = new Intent(getIntent().getDataString(), null, RewardAdInfoDialogActivity.this, NewRewardAdsActivity.class);
                        TouchLockCommons.startActivitySafely(this, newRewardAdIntent);
                    }
                    // The flow ends after the launch attempt, or after the warning when no
                    // placement was given.
                    finish();
                }
            }
        }
    }
}
