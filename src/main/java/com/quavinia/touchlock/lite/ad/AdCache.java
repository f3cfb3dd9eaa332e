/*
 * Process-wide singleton that holds at most one Audience Network interstitial and one native ad,
 * plus a MoPub interstitial reference and an AdMob native unit id. Each load method first returns
 * early when an ad is already loaded, then rejects an empty id, then creates a fresh ad and loads
 * it into the field. The interstitial listener shows the ad as soon as it arrives and shows the
 * unlock summary when the ad is dismissed. Release methods destroy and clear a field only when
 * their flag is true. Loads and releases are synchronized on the instance, while the loaded checks
 * and show read the fields without the lock.
 */
package com.quavinia.touchlock.lite.ad;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.quavinia.touchlock.lite.ErrorLogger;
import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.WindowLayoutHelper;
import com.quavinia.touchlock.lite.setting.SettingsUnlockMethodActivity;
import com.mopub.mobileads.MoPubInterstitial;

public class AdCache extends AdInitializer {
    private DefaultAdListener admobNativeLoader;
    private String admobNativeUnitId;
    private InterstitialAd facebookInterstitialAd;
    private NativeAd facebookNativeAd;
    private MoPubInterstitial mopubInterstitial;

    private AdCache() {
    }

    /**
     * Holder idiom: the instance is built when getInstance first touches Holder, and class
     * initialization makes that happen once, even across threads.
     */
    private static class Holder {
        private static final AdCache INSTANCE = new AdCache();
    }

    public static AdCache getInstance() {
        return Holder.INSTANCE;
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isPreloadable() {
        return false;
    }

    /**
     * Null before the first load and after releaseInterstitial(true); otherwise true only once the
     * requested ad has arrived.
     */
    public boolean isInterstitialLoaded() {
        return facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded();
    }

    public boolean isNativeLoaded() {
        return facebookNativeAd != null && facebookNativeAd.isAdLoaded();
    }

    public String getPlacementId() {
        return "";
    }

    public synchronized void pauseAds(boolean check) {
    }

    /**
     * Only drops the reference. With check false, or with nothing held, the call does nothing.
     */
    public synchronized void releaseNativeLoader(boolean check) {
        if (admobNativeLoader != null && check) {
            admobNativeLoader = null;
        }
    }

    /**
     * destroy runs before the field is cleared so the SDK frees the ad; a false check leaves the
     * ad alive and still reported as loaded.
     */
    public synchronized void releaseInterstitial(boolean check) {
        if (facebookInterstitialAd != null && check) {
            facebookInterstitialAd.destroy();
            facebookInterstitialAd = null;
        }
    }

    public synchronized void releaseNative(boolean check) {
        if (facebookNativeAd != null && check) {
            facebookNativeAd.destroy();
            facebookNativeAd = null;
        }
    }

    public synchronized void releaseMoPub(boolean check) {
        if (mopubInterstitial != null && check) {
            mopubInterstitial.destroy();
            mopubInterstitial = null;
        }
    }

    public String getAdMobNativeUnitId() {
        return admobNativeUnitId;
    }

    public String getFacebookInterstitialId() {
        return facebookInterstitialAd != null ? facebookInterstitialAd.getPlacementId() : null;
    }

    public String getFacebookNativeId() {
        return facebookNativeAd != null ? facebookNativeAd.getPlacementId() : null;
    }

    /**
     * Returns the native ad only once it has finished loading, and null otherwise, so callers can
     * poll after loadFacebookNative.
     */
    public NativeAd getNativeAd(AdRequestCallback callback) {
        return isNativeLoaded() ? facebookNativeAd : null;
    }

    /**
     * initialize2 runs first on every call, even when the request then stops early. Because
     * isEnabled returns true, a true check reports already loaded; with check false, only the
     * empty-id failure is reported.
     */
    public synchronized void loadAdMobInterstitial(String adMobAppId, String adUnitId, AdRequestTracker callback, boolean check) {
        initialize2(adMobAppId);
        if (check && isEnabled()) {
            callback.reportAlreadyLoaded();
            return;
        }
        if (TextUtils.isEmpty(adUnitId)) {
            callback.reportFailed("can not get AdMob interstitial ad unit id");
            return;
        }
    }

    public synchronized void loadAdMobNative(String adMobAppId, String adUnitId, AdRequestTracker callback) {
        initialize2(adMobAppId);
        if (isPreloadable()) {
            callback.reportAlreadyLoaded();
            return;
        }
        if (TextUtils.isEmpty(adUnitId)) {
            callback.reportFailed("can not get AdMob native advanced ad unit id");
            return;
        }

        try {
            // Only records the unit id for getAdMobNativeUnitId; the tracker gets no report when
            // this succeeds.
            this.admobNativeUnitId = adUnitId;
        } catch (Throwable e) {
            ErrorLogger.reportError("KingLogAd", e);
            callback.reportFailed(e.getMessage());
        }
    }

    /**
     * The callback hears only of the already-loaded case, an empty id or a thrown error. A
     * successful load is not reported to it, because the listener shows the ad itself.
     */
    public synchronized void loadFacebookInterstitial(String placementId, AdRequestCallback callback) {
        if (isInterstitialLoaded()) {
            callback.onLoaded();
            return;
        }
        if (TextUtils.isEmpty(placementId)) {
            callback.onFailed("can not get facebook interstitial ad placement id");
            return;
        }
        try {
            // Initializes the SDK on every fresh request before the ad object is created, with a
            // SettingsUnlockMethodActivity instance as the init listener.
            AudienceNetworkAds.buildInitSettings(MainApplication.getInstance())
                    .withInitListener(new SettingsUnlockMethodActivity())
                    .initialize();
            // Replaces the held interstitial, so the identity check in onAdLoaded ignores an
            // earlier request that completes later.
            this.facebookInterstitialAd = new InterstitialAd(MainApplication.getInstance(), placementId);
            // add listener
            InterstitialAdListener listener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    WindowLayoutHelper.showUnlockSummary(1);
                }

                @Override
                public void onError(Ad ad, AdError error) {
                }

                // Because show happens here, a successful load displays the interstitial without
                // any caller invoking showFacebookInterstitial.
                @Override
                public void onAdLoaded(Ad ad) {
                    // Shows the Ad argument only while the field still holds it.
                    if (ad == facebookInterstitialAd) {
                        ((InterstitialAd) ad).show();
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            };
            // load a new ad
            this.facebookInterstitialAd.loadAd(this.facebookInterstitialAd.buildLoadAdConfig().withAdListener(listener).build());
        } catch (Throwable e) {
            ErrorLogger.reportError("KingLogAd", e);
            callback.onFailed(e.getMessage());
        }
    }

    /**
     * Unlike the interstitial, no listener is attached, so callers learn of completion by polling
     * isNativeLoaded or getNativeAd.
     */
    public synchronized void loadFacebookNative(String placementId, AdRequestCallback callback) {
        if (isNativeLoaded()) {
            callback.onLoaded();
            return;
        }
        if (TextUtils.isEmpty(placementId)) {
            callback.onFailed("can not get facebook native ad placement id");
            return;
        }
        try {
            // Replaces any held native ad, then requests one with MediaCacheFlag.ALL so the SDK
            // caches all of its media.
            this.facebookNativeAd = new NativeAd(MainApplication.getInstance(), placementId);
            // Request an ad
            this.facebookNativeAd.loadAd(this.facebookNativeAd.buildLoadAdConfig().withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL).build());
        } catch (Throwable e) {
            ErrorLogger.reportError("KingLogAd", e);
            callback.onFailed(e.getMessage());
        }
    }

    /**
     * Only the unit id is checked: an empty id is reported through onFailed, and a non-empty id
     * returns with no report.
     */
    public synchronized void loadMoPubInterstitial(Context context, String adUnitId, AdFailureLogger callback) {
        if (TextUtils.isEmpty(adUnitId)) {
            callback.onFailed("can not get MoPub interstitial ad placement id");
            return;
        }
    }

    /**
     * Calls onClosed only when isEnabled is false; otherwise the tracker is left untouched.
     */
    public void ensureAdMobReady(AdRequestTracker tracker) {
        if (!isEnabled()) {
            tracker.onClosed();
        }
    }

    /**
     * A missing ad and a failing show both end in onClosed so the caller can move on. On a
     * successful show the callback is not called here, and dismissal goes through the listener
     * from loadFacebookInterstitial.
     */
    public void showFacebookInterstitial(AdRequestCallback callback) {
        if (isInterstitialLoaded()) {
            try {
                facebookInterstitialAd.show();
            } catch (Throwable e) {
                ErrorLogger.reportError("KingLogAd", e);
                callback.onClosed();
            }
        } else {
            callback.onClosed();
        }
    }
}
