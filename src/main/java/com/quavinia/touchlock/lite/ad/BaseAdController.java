/*
 * Base for a remotely configured ad slot whose subclass supplies the ad type and unit id. For
 * banner slots, load builds a BannerAdHolder after initializing with the remote admobAppId, and
 * getView and release then work on that holder. preloadNative accepts only the two native types.
 * The holder exists only after a banner load has passed validation.
 */
package com.quavinia.touchlock.lite.ad;

import android.text.TextUtils;

import com.google.android.gms.ads.AdView;
import com.quavinia.touchlock.lite.ErrorLogger;
import com.quavinia.touchlock.lite.RemoteConfigManager;

public abstract class BaseAdController extends AdInitializer {
    private BannerAdHolder loader;

    public boolean isLoaded() {
        return loader != null && loader.isAdLoaded();
    }

    /**
     * Whenever a holder exists, its callback is detached so no further reports reach the old
     * tracker. The banner is destroyed and dropped only when check is true.
     */
    public synchronized void release(boolean check) {
        if (loader != null) {
            loader.setCallback(null);
            if (check) {
                loader.destroyBanner();
                loader = null;
            }
        }
    }

    public synchronized void pause(boolean check) {
    }

    /**
     * Needs a prior banner load, because with no holder this throws NullPointerException. A null
     * callback keeps the one already attached.
     */
    public AdView getView(AdRequestTracker callback) {
        if (callback != null) {
            loader.setCallback(callback);
        }
        return loader.getAdView();
    }

    public boolean isBanner() {
        return TextUtils.equals("banner", getAdType());
    }

    public boolean isNativeLarge() {
        return TextUtils.equals("native_large", getAdType());
    }

    public boolean isNativeSmall() {
        return TextUtils.equals("native_small", getAdType());
    }

    public boolean supportsDisplay() {
        return false;
    }

    public abstract String getAdType();

    public abstract String getAdUnitId();

    /**
     * Order matters: validate the type and id, initialize, refuse while a load is running, then
     * replace the holder. A finished or failed holder is simply replaced by a new one.
     */
    public synchronized void load(AdRequestTracker tracker) {
        if (!isBanner() || TextUtils.isEmpty(getAdUnitId())) {
            tracker.reportFailed("incorrect AdType / empty ad unit id");
            return;
        }
        String appId = RemoteConfigManager.getInstance().getRemoteConfig().getString("admobAppId");
        initialize2(appId);
        if (loader != null && loader.isAdLoading()) {
            tracker.reportLoading();
            return;
        }
        try {
            loader = new BannerAdHolder();
            loader.setCallback(tracker);
            loader.loadBanner(getAdUnitId());
        } catch (Throwable t) {
            ErrorLogger.reportError("KingLogAd", t);
            tracker.reportFailed(t.getMessage());
        }
    }

    public synchronized void preloadNative(AdRequestTracker tracker) {
        // Only native_large or native_small with a non-empty unit id gets past this check.
        if ((!isNativeLarge() && !isNativeSmall()) || TextUtils.isEmpty(getAdUnitId())) {
            tracker.reportFailed("incorrect AdType / empty ad unit id");
            return;
        }
        String adAppId = RemoteConfigManager.getInstance().getRemoteConfig().getString("admobAppId");
        initialize2(adAppId);
        try {
            DefaultAdListener adListener = new DefaultAdListener();
        } catch (Throwable e) {
            ErrorLogger.reportError("KingLogAd", e);
            tracker.reportFailed(e.getMessage());
        }
    }
}
