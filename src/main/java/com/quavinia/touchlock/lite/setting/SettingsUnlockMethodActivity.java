/*
 * Settings screen for choosing how the lock is undone: a quick-tap count, a PIN option or
 * fingerprint. It listens to PreferenceUnlockMethodLayout, writes each choice to the
 * PreferenceStore from RemoteConfigManager, and refreshes the layout after every change. PIN
 * toggles may pass through a chain of activity results: a setup prompt, then the PIN setup screen,
 * then a retry of the toggle. Fingerprint may first need the accessibility permission, and a
 * matching LockInfo event from the EventBus finishes that path. Interstitial ads from the network
 * named by adConfig can be shown behind a progress dialog, gated by a remote flag and the paid
 * status.
 */
package com.quavinia.touchlock.lite.setting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavinia.touchlock.lite.AppUpgradeHelper;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.ad.AdSourceInfo;
import com.quavinia.touchlock.lite.ad.AdUtils;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.base.BaseAppCompatActivity;
import com.quavinia.touchlock.lite.billing.PurchaseManager;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.lock.event.LockInfo;
import com.quavinia.touchlock.lite.notification.NotificationHelper;
import com.quavinia.touchlock.lite.storage.PreferenceStore;
import com.quavinia.touchlock.lite.widget.PreferenceUnlockMethodLayout;
import com.quavinia.touchlock.lite.widget.toolbar.DefaultToolbarConfig;
import com.quavinia.touchlock.lite.widget.toolbar.ToolbarLayout;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsUnlockMethodActivity extends BaseAppCompatActivity implements PreferenceUnlockMethodLayout.UnlockMethodListener, AudienceNetworkAds.InitListener {

    /**
     * Both set in onCreate before any listener callback can use them.
     */
    private PreferenceUnlockMethodLayout unlockMethodLayout;
    private PreferenceStore settings;
    private com.google.android.gms.ads.interstitial.InterstitialAd admobInterstitial;
    private InterstitialAd facebookInterstitial;
    private MoPubInterstitial mopubInterstitial;
    private MaxInterstitialAd maxInterstitial;
    /**
     * Chosen once in onCreate; showInterstitialAd reads its adSource and adUnitId, so it must not
     * run earlier.
     */
    private AdSourceInfo adConfig;
    private FirebaseAnalytics analytics;

    @Override
    public void onQuickTapChanged(int times) {
        if (settings.getUnlockClickTimes() != times) {
            Log.d("unlock-set", "fb onUnlockMethodQuickTapClick " + String.valueOf(times));
            if (!RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("newUnlockMethodSoonAsEnterShowAd")) {
                showInterstitialAd(PurchaseManager.getMonthlyStatus(), R.string.settings_unlock_method_saving_title);
            }
            settings.setUnlockClickTimes(times);
            unlockMethodLayout.refresh();
        }
    }


    @Override
    public void onPincodeToggleClick() {
        // Switches the method to quick tap only when it is not already set; a second click is a
        // no-op and shows no toast.
        if (!settings.isUnlockMethodQuickTap()) {
            settings.setUnlockMethodQuickTap();
            unlockMethodLayout.refresh();

            NotificationHelper.showUnlockMethodToast();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 turns off the exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onPincodeSetupClick() {
        // The 7012 result only refreshes the layout, whatever the result code.
        openPincodeSetup(7012);
    }

    @Override
    public void onQuickTapToggleClick() {
        // 7000 and 7001 go through onActivityResult, which continues with PIN setup under 7010 or
        // 7011.
        togglePincodeSetting("toggle_pincode_quick_tap", 7000);
    }

    @Override
    public void onFingerprintToggleClick() {
        togglePincodeSetting("toggle_pincode_fingerprint", 7001);
    }

    @Override
    public void onFingerprintClick() {
        // When the remote flag is off and an upgrade exists, only an informational dialog is shown
        // and nothing changes.
        if (!RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("enableUnlockMethodFingerprint") && new AppUpgradeHelper().hasUpgrade()) {
            TouchLockCommons.startActivitySafely(this, new Intent("action_fingerprints_disabled_settings", null, this, BasicDialogActivity.class));
            return;
        }

        // Checks run in order: enrolled fingerprints first, then accessibility, and only then is
        // the method set. The accessibility branch passes "settings_unlock_method" as its source,
        // which is the label onEvent waits for.
        if (!TouchLockCommons.hasEnrolledFingerprints()) {
            TouchLockCommons.startActivitySafely(this, new Intent("action_no_enrolled_fingerprints", null, this, BasicDialogActivity.class));
            AnalyticsLogger2.logEvent("fingerprints", "no_enrolled_fingerprints", "");
        } else if (TouchLockCommons.hasAccessibilityIntent() && !TouchLockCommons.isAccessibilityServiceEnabled()) {
            BasicDialogActivity.startAccessibilityPermission(this, "settings_unlock_method", "unlock_method_fingerprint");
        } else if (!settings.isUnlockMethodFingerprint()) {
            settings.setUnlockMethodFingerprint();
            unlockMethodLayout.refresh();

            NotificationHelper.showUnlockMethodToast();
        }
    }

    /**
     * Flips a PIN-related boolean, or first sends the user through setup. Example for quick tap
     * with an incomplete profile: the setup dialog returns to 7000, RESULT_OK opens PIN setup as
     * 7010, and RESULT_OK there calls onQuickTapToggleClick again. That call flips the key, say
     * from false to true, once the profile is complete.
     */
    private void togglePincodeSetting(String key, int requestCode) {
        boolean enabled = settings.getBoolean(key);
        if (!TouchLockCommons.isProfileComplete()) {
            TouchLockCommons.startActivityForResultSafely(this, new Intent("action_setup_pincode", null, this, BasicDialogActivity.class), requestCode);
        } else {
            // The ad request comes before the write, but the write does not wait for the ad.
            showInterstitialAd(PurchaseManager.getMonthlyStatus(), R.string.settings_unlock_method_saving_title);
            settings.putBoolean(key, !enabled);
            unlockMethodLayout.refresh();
        }
    }

    private void openPincodeSetup(int requestCode) {
        TouchLockCommons.startActivityForResultSafely(this, new Intent(this, SettingsSetupPincodeActivity.class), requestCode);
    }

    /**
     * Runs only when the remote flag is on and paidStatus is not 1. The progress dialog is shown
     * at once and dismissed from the chosen network's callbacks. Because the dialog is cancelable,
     * the user can also close it when no ad arrives.
     */
    private void showInterstitialAd(int paidStatus, int titleStatus) {
        if (RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("newEnableUnlockMethodInterstitialAd") && 1 != paidStatus) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage("Loading");
            dialog.setTitle(titleStatus);
            dialog.setIndeterminate(false);
            dialog.setCancelable(true);
            dialog.show();
            // mopub interstitial object
            if (adConfig.adSource == "mopub_interstitial") {
                mopubInterstitial = new MoPubInterstitial(this, adConfig.adUnitId);
                mopubInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                        // When the ad loads but is not ready, it is not shown and the dialog stays
                        // open.
                        if (mopubInterstitial.isReady()) {
                            dialog.dismiss();
                            Log.d("unlock-set", "mopub onInterstitialLoaded is ready!");
                            mopubInterstitial.show();
                        } else {
                            Log.d("unlock-set", "mopub onInterstitialLoaded not ready!");
                        }
                    }

                    @Override
                    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                        dialog.dismiss();
                        Log.d("unlock-set", "mopub onInterstitialFailed! -- " + errorCode.toString());
                    }

                    @Override
                    public void onInterstitialShown(MoPubInterstitial interstitial) {
                        dialog.dismiss();
                        Log.d("unlock-set", "mopub onInterstitialShown!");
                    }

                    @Override
                    public void onInterstitialClicked(MoPubInterstitial interstitial) {
                        Log.d("unlock-set", "mopub onInterstitialClicked!");
                    }

                    @Override
                    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                        Log.d("unlock-set", "mopub onInterstitialDismissed!");
                    }

                });
                mopubInterstitial.load();
            }
            // MAX: the ad is shown on load if ready, and most callbacks close the dialog. The ad
            // is destroyed when hidden, so each call builds a fresh one.
            if (adConfig.adSource == "max_interstitial") {
                Log.d("unlock-set", "max Interstitial go!");
                maxInterstitial = new MaxInterstitialAd(adConfig.adUnitId, this);
                maxInterstitial.setListener(new MaxAdListener() {
                    @Override
                    public void onAdLoaded(MaxAd ad) {
                        if (maxInterstitial.isReady()) {
                            Log.d("unlock-set", "max Interstitial onload!");
                            maxInterstitial.showAd();
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onAdLoadFailed(String adUnitId, MaxError error) {
                        Log.d("unlock-set", "max Interstitial onload!");
                        dialog.dismiss();
                    }

                    @Override
                    public void onAdDisplayed(MaxAd ad) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onAdHidden(MaxAd ad) {
                        dialog.dismiss();
                        maxInterstitial.destroy();
                    }

                    @Override
                    public void onAdClicked(MaxAd ad) {
                        dialog.dismiss();
                        Log.d("unlock-set", "max Interstitial ad clicked!");
                    }
                });

                maxInterstitial.loadAd();
            }

            // Audience Network: the SDK is initialized before the load. The ad is shown as soon as
            // it loads, and the dialog closes on display or on error.
            if (adConfig.adSource == "facebook_interstitial") {
                // interstitial ad
                AudienceNetworkAds.buildInitSettings(this)
                        .withInitListener(new SettingsUnlockMethodActivity())
                        .initialize();
                // Kept in a field so onDestroy can destroy it.
                facebookInterstitial = new InterstitialAd(this, adConfig.adUnitId);
                Log.d("unlock-set", "loading FB  Interstitial ad !");
                InterstitialAdListener fb_listener = new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                        Log.d("unlock-set", "fb Interstitial ad displayed.");
                        dialog.dismiss();
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        Log.d("unlock-set", "fb Interstitial ad dismissed.");
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        Log.d("unlock-set", "fb Interstitial ad failed to load: " + adError.getErrorMessage());
                        dialog.dismiss();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // Interstitial ad is loaded and ready to be displayed
                        Log.d("unlock-set", "fb Interstitial ad is loaded and ready to be displayed!");
                        facebookInterstitial.show();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        // Ad clicked callback
                        Log.d("unlock-set", "fb Interstitial ad clicked!");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        // Ad impression logged callback
                        Log.d("unlock-set", "fb UnLock Method Interstitial ad impression logged!");
                    }
                };
                // Load a new interstitial.
                facebookInterstitial.loadAd(facebookInterstitial.buildLoadAdConfig().withAdListener(fb_listener).build());
            }
            // AdMob: the static load delivers the ad in the callback. The ad is kept in the field
            // and shown over this activity, and the dialog closes on load or on failure.
            if (adConfig.adSource == "admob_interstitial") {
                AdRequest adRequest = new AdRequest.Builder().build();
                com.google.android.gms.ads.interstitial.InterstitialAd.load(this, adConfig.adUnitId, adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                                Log.d("unlock-set", "onAdLoaded");
                                dialog.dismiss();

                                if (interstitialAd != null) {
                                    admobInterstitial = interstitialAd;
                                    Log.d("unlock-set", "admob show...");
                                    admobInterstitial.show(SettingsUnlockMethodActivity.this);
                                } else {
                                    Log.d("unlock-set", "The admob interstitial ad wasn't ready yet.");
                                }

                                admobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // The reference is dropped once shown, since an AdMob
                                        // interstitial is shown only once.
                                        admobInterstitial = null;
                                        Log.d("TAG", "The admob ad was shown.");
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        Log.d("TAG", "The admob ad failed to show.");
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        Log.d("TAG", "The admob ad was dismissed.");
                                    }
                                });
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // Handle the error
                                dialog.dismiss();
                                Log.d("unlock-set", loadAdError.toString());
                                // Clears any previous ad so no stale one is kept after a failed
                                // load.
                                admobInterstitial = null;
                            }
                        });
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request-code chain: 7000 and 7001 open PIN setup as 7010 and 7011, whose RESULT_OK
        // retries the matching toggle; 7012 just refreshes. Any other result code breaks the chain
        // silently.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 7010:
                if (resultCode == RESULT_OK) {
                    onQuickTapToggleClick();
                }
                break;
            case 7011:
                if (resultCode == RESULT_OK) {
                    onFingerprintToggleClick();
                }
                break;
            case 7000:
                if (resultCode == RESULT_OK) {
                    openPincodeSetup(7010);
                }
                break;
            case 7001:
                if (resultCode == RESULT_OK) {
                    openPincodeSetup(7011);
                }
                break;
            case 7012:
                unlockMethodLayout.refresh();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_settings_unlock_method);
        ToolbarLayout.attach(this, (ViewGroup) findViewById(R.id.toolbar_container), new DefaultToolbarConfig() {
            @Override
            public CharSequence getTitle() {
                return SettingsUnlockMethodActivity.this.getText(R.string.settings_unlock_method);
            }
        });

        // The store and layout must be ready before the listener is set, since callbacks use both.
        settings = RemoteConfigManager.getInstance().getPreferenceStore();
        unlockMethodLayout = findViewById(R.id.preference_unlock_method_layout);
        unlockMethodLayout.setListener(this);

        // Registered for LockInfo events; unregistered in onDestroy.
        EventBus.getDefault().register(this);
        // The ad source is picked once per screen and logged with the paid status under
        // "UnlockMethod".
        adConfig = AdUtils.pickAdSource("unlock_method_setting_ad");

        int newUserpaidStatus = PurchaseManager.getMonthlyStatus();
        final Bundle bundle = new Bundle();
        bundle.putString("user_paid_status", String.valueOf(newUserpaidStatus));
        bundle.putString("ad_source", adConfig.adSource);
        analytics.logEvent("UnlockMethod", bundle);

        // With this flag on, the ad is requested on entry with the loading title, and
        // onQuickTapChanged skips its own ad.
        if (RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("newUnlockMethodSoonAsEnterShowAd")) {
            showInterstitialAd(newUserpaidStatus, R.string.settings_unlock_method_loading_title);
        }

    }

    @Override
    protected void onDestroy() {
        // Only the Audience Network and MoPub ads are destroyed here; MAX destroys its ad when
        // hidden, and AdMob holds no resource to release.
        if (facebookInterstitial != null) {
            facebookInterstitial.destroy();
        }
        if (mopubInterstitial != null) {
            mopubInterstitial.destroy();
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread. It acts only for a granted accessibility permission whose
     * label is "settings_unlock_method", the source used by onFingerprintClick.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LockInfo info) {
        if (info.hidden && TextUtils.equals(info.key, "accessibility") && TextUtils.equals(info.label, "settings_unlock_method")) {
            RemoteConfigManager.getInstance().getPreferenceStore().setUnlockMethodFingerprint();
            NotificationHelper.showUnlockMethodToast();

            // FLAG_ACTIVITY_CLEAR_TOP brings the existing instance of this screen back to the
            // front, closing the permission screens above it.
            TouchLockCommons.startActivitySafely(this, new Intent(this, SettingsUnlockMethodActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every return so that changes made on other screens, such as PIN setup, are
        // shown.
        unlockMethodLayout.refresh();
    }

    // Audience Network initialization callback; nothing to do here.
    @Override
    public void onInitialized(AudienceNetworkAds.InitResult result) {
    }
}
