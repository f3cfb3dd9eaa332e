/*
 * Value object naming an ad source and the unit ids and app id it loads with, filled from remote
 * config. createWithUnitId maps the source name to a config key, lets resolveUnitId swap in a
 * mobile-data unit id for the unlock interstitial, and reads the shared app id. create returns
 * only the defaults. The uuid fields are private and assigned only in the constructor, so getUuid
 * returns an empty string in either mode.
 */
package com.quavinia.touchlock.lite.ad;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;

/**
 * 广告来源相关信息
 */
public class AdSourceInfo {
    public String adSource;
    public String adUnitId;
    public String preReqAdUnitId;
    public String adMobAppId;
    public String group;

    private String uuid;
    private String preReqUuid;

    /**
     * Non-null defaults; adSource "none" marks an instance with no chosen source.
     */
    private AdSourceInfo() {
        adSource = "none";
        adUnitId = "";
        preReqAdUnitId = "";
        adMobAppId = "";
        group = "";
        uuid = "";
        preReqUuid = "";
    }

    public static AdSourceInfo create() {
        AdSourceInfo adSourceInfo = new AdSourceInfo();
        return adSourceInfo;
    }

    /**
     * The group argument only steers resolveUnitId; the public group field keeps "" unless a
     * caller assigns it.
     */
    public static AdSourceInfo createWithUnitId(String group, String adSource) {
        AdSourceInfo adSourceInfo = new AdSourceInfo();
        adSourceInfo.adSource = adSource;
        adSourceInfo.adUnitId = resolveUnitId(group, adSource, unitIdForSource(adSource));
        // Computed the same way as adUnitId, with the network checked again at this moment.
        adSourceInfo.preReqAdUnitId = resolveUnitId(group, adSource, unitIdForSource(adSource));
        adSourceInfo.adMobAppId = RemoteConfigManager.getInstance().getRemoteConfig().getString("admobAppId");
        return adSourceInfo;
    }

    /**
     * A null or unrecognized source yields an empty string. Null is checked first because a switch
     * on a null String throws a NullPointerException.
     */
    private static String unitIdForSource(String adSource) {
        if (adSource == null) {
            return "";
        }
        switch (adSource) {
            case "mopub_unlock_interstitial":
                return RemoteConfigManager.getInstance().getRemoteConfig().getString("newUnlockAdsMoPubInterstitialUnitId");
            case "max_unlock_interstitial":
                return RemoteConfigManager.getInstance().getRemoteConfig().getString("newUnlockAdMaxInterstitialUnitId");
            case "facebook_interstitial":
                return RemoteConfigManager.getInstance().getRemoteConfig().getString("newUnlockAdFacebookInterstitialPlacementId");
            case "facebook_native":
                return RemoteConfigManager.getInstance().getRemoteConfig().getString("newUnlockAdFacebookNativePlacementId");
            case "admob_native_advanced":
                return RemoteConfigManager.getInstance().getRemoteConfig().getString("newUnlockAdAdmobNativeAdvancedUnitId");
            case "admob_interstitial":
                return RemoteConfigManager.getInstance().getRemoteConfig().getString("newUnlockAdAdmobInterstitialUnitId");
            case "mopub_interstitial":
                return RemoteConfigManager.getInstance().getRemoteConfig().getString("newUnlockMethodMoPubInterstitialUnitId");
            case "max_interstitial":
                return RemoteConfigManager.getInstance().getRemoteConfig().getString("newUnlockMethodMaxInterstitialUnitId");
            case "max_reward_ad":
                return RemoteConfigManager.getInstance().getRemoteConfig().getString("newMaxRewardAdUnitId");
            case "mopub_reward_ad":
                return RemoteConfigManager.getInstance().getRemoteConfig().getString("newMoPubRewardAdUnitId");
            case "max_native_ad":
                return RemoteConfigManager.getInstance().getRemoteConfig().getString("newUnlockAdMaxInterstitialUnitId");
        }
        return "";
    }

    /**
     * Substitution needs all four conditions: group unlock_ad, source admob_interstitial, a
     * connected non-Wi-Fi network and a non-empty mobile id. Example: on a connected cellular
     * network with that id set, the mobile id is returned; on Wi-Fi, offline, or with the id
     * empty, defaultId is returned.
     */
    private static String resolveUnitId(String group, String adSource, String defaultId) {
        if (TextUtils.equals("unlock_ad", group) && TextUtils.equals("admob_interstitial", adSource)) {
            NetworkInfo networkInfo = TouchLockCommons.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected() && ConnectivityManager.TYPE_WIFI != networkInfo.getType()) {
                String unitId = RemoteConfigManager.getInstance().getRemoteConfig().getString("unlockAdAdmobInterstitialUnitIdMobile");
                if (!TextUtils.isEmpty(unitId)) {
                    return unitId;
                }
            }
        }
        return defaultId;
    }

    public String getUuid(boolean isPreRequest) {
        if (isPreRequest) {
            return preReqUuid;
        } else {
            return uuid;
        }
    }

    @Override
    public String toString() {
        return "adSource: " + adSource +
                ", adUnitId: " + adUnitId +
                ", preReqAdUnitId: " + preReqAdUnitId +
                ", adMobAppId: " + adMobAppId +
                ", group: " + group +
                ", uuid: " + uuid +
                ", preReqUuid: " + preReqUuid;
    }
}
