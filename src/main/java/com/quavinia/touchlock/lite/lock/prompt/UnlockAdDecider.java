/*
 * Decides whether an unlock ad may show. It returns an AdState that either names the first reason
 * the ad is disabled or carries the chosen ad source. Checks run in order: network, purchase,
 * remote enable flag, time since the last display, daily count, lock count, consent status, then
 * source selection.
 */
package com.quavinia.touchlock.lite.lock.prompt;

import android.content.Context;

import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.ad.AdSourceInfo;
import com.quavinia.touchlock.lite.ad.AdState;
import com.quavinia.touchlock.lite.ad.AdUtils;
import com.quavinia.touchlock.lite.billing.PurchaseManager;
import com.quavinia.touchlock.lite.lock.LockSession;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

public class UnlockAdDecider extends AdDecider {
    public UnlockAdDecider(Context context, LockSession session) {
        super(context, session);
    }

    @Override
    public AdState getUnlockAd() {
        if (!TouchLockCommons.isNetworkConnected()) {
            return AdState.create("unlock_ad_disabled_no_active_network");
        }
        // Only a monthly status of exactly 1 counts as purchased.
        if (1 == PurchaseManager.getMonthlyStatus()) {
            // Return if the stop-ads item has been purchased.
            return AdState.create("unlock_ad_disabled_sku_stop_ads_state_purchased");
        }
        if (!remoteConfig.getBoolean("newEnableUnlockAd")) {
            return AdState.create("unlock_ad_disabled_remote_config_key_enable_unlock_ad");
        }
        PreferenceStore prefs = RemoteConfigManager.getInstance().getPreferenceStore();
        long timeSinceLastShowUnlockAd = prefs.getElapsedSince("lastUnlockAdDisplayTimestamp");
        if (timeSinceLastShowUnlockAd <
                remoteConfig.getLong("newUnlockAdDisplayPeriod")) {
            return AdState.create("unlock_ad_disabled_remote_config_key_unlock_ad_display_period");
        }
        long dailyCount = prefs.getDailyCount("dailyCountUnlockAdDisplay");
        // A daily count equal to the remote limit already blocks; for example, a limit of 3 allows
        // counts 0 through 2.
        if (dailyCount >=
                remoteConfig.getLong("newUnlockAdDisplayDailyCount")) {
            return AdState.create("unlock_ad_disabled_remote_config_key_unlock_ad_display_daily_count");
        }
        long lockedTimes = prefs.getLongOrZero("lockedTimes");
        // The comparison uses <=, so the lock count must exceed the remote value: with 5
        // configured, the sixth lock is the first eligible one.
        if (lockedTimes <=
                remoteConfig.getLong("newUnlockAdDisplayLockCount")) {
            return AdState.create("unlock_ad_disabled_remote_config_key_unlock_ad_display_lock_count");
        }
        if (AdUtils.isAdPersonalizationUnknown()) {
            return AdState.create("unlock_ad_disabled_need_to_set_consent_status");
        }
        AdSourceInfo adSourceInfo = AdUtils.pickAdSource("unlock_ad");
        // A picked source that isUnlockSource rejects falls through to the settings-and-placement
        // reason.
        if (AdUtils.isUnlockSource(adSourceInfo.adSource)) {
            return AdState.createWithAdSource(adSourceInfo);
        }
        return AdState.create("unlock_ad_disabled_remote_config_key_ad_source_settings_and_placement_id");
    }
}
