/*
 * Runs a scrolling settings page with a profile header, an optional native ad, an unlock-settings
 * card, lock-feature switches, call-protection tiles and a call-note link. setupViews runs first:
 * it finds the views, picks and loads an ad, registers with EventBus and builds each section.
 * onPageShown then rebinds them from current preferences and purchase status, and EventBus events
 * rebuild parts when purchases, settings or tile clicks arrive. Most methods read prefs, which
 * setupViews assigns, so they need it to have run. pendingToggleId holds a feature whose enabling
 * waits on a permission screen until onNavigation applies it.
 */
package com.quavinia.touchlock.lite.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.ad.AdSourceInfo;
import com.quavinia.touchlock.lite.ad.AdUtils;
import com.quavinia.touchlock.lite.ad.RewardAdInfoDialogActivity;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger;
import com.quavinia.touchlock.lite.analytics.AnalyticsLogger2;
import com.quavinia.touchlock.lite.billing.PurchaseActivity;
import com.quavinia.touchlock.lite.billing.PurchaseManager;
import com.quavinia.touchlock.lite.billing.SubscriptionHelper;
import com.quavinia.touchlock.lite.billing.event.PurchaseEvent;
import com.quavinia.touchlock.lite.call.CallNoteListActivity;
import com.quavinia.touchlock.lite.call.ImProtectManager;
import com.quavinia.touchlock.lite.dialog.BasicDialogActivity;
import com.quavinia.touchlock.lite.floatball.FloatBallManager;
import com.quavinia.touchlock.lite.lock.event.CloseLayoutEvent;
import com.quavinia.touchlock.lite.lock.event.LockInfo;
import com.quavinia.touchlock.lite.notification.NotificationHelper;
import com.quavinia.touchlock.lite.setting.SettingHelper;
import com.quavinia.touchlock.lite.setting.SettingsActivity;
import com.quavinia.touchlock.lite.setting.SettingsCheckPincodeActivity;
import com.quavinia.touchlock.lite.setting.SettingsUnlockMethodActivity;
import com.quavinia.touchlock.lite.setting.event.EmptySetting;
import com.quavinia.touchlock.lite.setting.event.SettingRefreshEvent;
import com.quavinia.touchlock.lite.storage.PreferenceStore;
import com.quavinia.touchlock.lite.widget.PortalSettingItemArrow;
import com.quavinia.touchlock.lite.widget.PortalSettingItemExtendableTitle;
import com.quavinia.touchlock.lite.widget.PortalSettingItemIcon;
import com.quavinia.touchlock.lite.widget.PortalSettingItemSwitch;
import com.quavinia.touchlock.lite.widget.PortalSettingItemTile;
import com.quavinia.touchlock.lite.widget.event.CallProtectClickEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PortalLayout extends BasePageLayout {
    /**
     * Rows of the unlock card, rebuilt from scratch by each buildUnlockSettings call.
     * updateUnlockDescriptions walks this list and picks what to write into each row by its String
     * tag.
     */
    ArrayList<View> unlockItems = new ArrayList<>();
    /**
     * Feature switch rows added in setupViews, each tagged with its Integer feature id.
     * refreshSwitch and bindAllSwitches find rows here, so a row missing from this list is never
     * rebound.
     */
    ArrayList<PortalSettingItemSwitch> switchItems = new ArrayList<>();

    /**
     * Feature id whose switch is turned on only after the user comes back from a permission or
     * settings screen (101 to 105, or 203 for the IM tile). Zero means nothing is pending, and
     * onNavigation resets it to zero after applying it.
     */
    int pendingToggleId;
    NestedScrollView scrollView;
    View profileContainer;
    View spaceView;
    ImageView profileImage;
    TextView profileTitle;
    TextView upgradeButton;
    View helperButton;

    PreferenceStore prefs;

    PortalSettingItemExtendableTitle callProtectTitle;
    PortalSettingItemTile pocketTile;
    PortalSettingItemTile faceTile;
    PortalSettingItemTile imTile;
    LinearLayout callNoteContainer;

    /**
     * Monthly purchase status read once in setupViews and used there for the ad and sync checks.
     * The code reads 1 as premium. buildUnlockSettings and updateProfileSection each read a fresh
     * value into a local variable instead.
     */
    int premiumState;

    private AdSourceInfo adConfig;
    /**
     * Created anew by each loadMaxAd call. The listener uses it to destroy the ad that the new one
     * replaces.
     */
    private MaxNativeAdLoader maxAdLoader;
    /**
     * Most recent MAX ad shown in the ad slot. It is held so the loader can destroy it when a
     * newer ad arrives.
     */
    private MaxAd maxAd;

    LinearLayout ad1Container;
    LinearLayout ad2Container;
    /**
     * True only when the stored lock count is above the remote-config threshold. When false,
     * setupViews neither loads an ad nor changes either ad container's visibility.
     */
    boolean showAds;

    public PortalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads one Google native ad into the template view inside ad2Container. An empty adUnitId in
     * the config falls back to a built-in unit id. The container becomes visible only once an ad
     * arrives and is hidden when loading fails.
     */
    private void loadAdmobAd(AdSourceInfo config) {
        final String adUnitId = !config.adUnitId.equals("") ? config.adUnitId : "ca-app-pub-3073257699020409/7395658494";
        // Asks for landscape media so the creative fits the wide template slot.
        NativeAdOptions adOptions = new NativeAdOptions.Builder().setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE).build();
        // Built once, outside the callback, so every loaded ad gets the same light-blue background
        // style.
        final ColorDrawable background = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.primary_color_light_blue));

        AdLoader adLoader = new AdLoader.Builder(getContext(), adUnitId)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(background).build();

                        // The template is looked up only when the ad arrives, so R.id.my_template
                        // must exist in this page's inflated layout by then.
                        TemplateView template = findViewById(R.id.my_template);
                        template.setStyles(styles);
                        template.setNativeAd(nativeAd);
                        //show the ad
                        ad2Container.setVisibility(View.VISIBLE);

                    }
                })
                .withNativeAdOptions(adOptions)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed load collapses the slot so the page shows no empty ad area.
                        ad2Container.setVisibility(View.GONE);
                    }
                })
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Loads one MAX native ad into the native_ad_layout frame and shows ad1Container when it
     * arrives. An empty adUnitId falls back to a built-in unit id. Any exception while creating or
     * starting the loader is printed and swallowed, which leaves ad1Container's visibility as it
     * was.
     */
    private void loadMaxAd(AdSourceInfo config) {
        final String adUnitId = !config.adUnitId.equals("") ? config.adUnitId : "41379ec3bf3b3226";
        final FrameLayout adContainer = findViewById(R.id.native_ad_layout);
        try {
            // Create a native ad loader
            maxAdLoader = new MaxNativeAdLoader(adUnitId, getContext());
            maxAdLoader.setNativeAdListener(new MaxNativeAdListener() {
                @Override
                public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
                    // Recolors the default MAX view's text, background and call-to-action button
                    // to match the page's blue palette before the view is attached.
                    nativeAdView.getBodyTextView().setTextColor(Color.parseColor("#FFFFFF"));
                    nativeAdView.getAdvertiserTextView().setTextColor(Color.parseColor("#FFFFFF"));
                    nativeAdView.getMainView().setBackgroundColor(Color.parseColor("#3F99E1"));
                    nativeAdView.setBackgroundColor(Color.parseColor("#3F99E1"));
                    nativeAdView.getCallToActionButton().setBackgroundColor(Color.parseColor("#009789"));
                    nativeAdView.getTitleTextView().setTextColor(Color.parseColor("#FFFFFF"));

                    // Clean up any pre-existing native ad to prevent memory leaks.

                    if(maxAd!=null)
                        maxAdLoader.destroy(maxAd);

                    // Save ad for cleanup.
                    maxAd = ad;

                    // Add ad view to view.

                    adContainer.removeAllViews();

                    // Because removeAllViews ran just before, the frame holds exactly one ad view
                    // even when the loader delivers several ads over time.
                    adContainer.addView(nativeAdView);
                    ad1Container.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                    // Collapses the ad slot on a failed load. A view added by an earlier
                    // successful load stays inside the frame but is hidden with it.
                    ad1Container.setVisibility(View.GONE);
                }

                @Override
                public void onNativeAdClicked(final MaxAd ad) {
                    // Optional click callback

                }
            });
            maxAdLoader.loadAd();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int getPage() {
        // Fixed page index this layout reports to its page host.
        return 5;
    }

    @Override
    public int getBgColorResId() {
        return R.color.primary_color_deep_blue;
    }

    @Override
    public void onPageStarted() {
        // Registers only once setupViews has assigned prefs, and skips a second registration if
        // this page is already subscribed. setupViews itself registers, so the first start after
        // setup does not register again.
        if (prefs != null && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    @Override
    public void onPageStopped() {
        // Unregisters when the page stops, so the onEvent methods here get nothing while the page
        // is off screen.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNavigation(LockInfo lockInfo) {
        super.onNavigation(lockInfo);

        // Runs only when the user returns from a permission screen that was started with the
        // "page_portal" label. After that the pending switch is applied and the app restarts on
        // the portal.
        if (lockInfo.hidden && TextUtils.equals(lockInfo.label, "page_portal")) {
            if (pendingToggleId > 0) {
                // The feature is enabled here without checking again whether the permission was
                // actually granted.
                SettingHelper.setFeatureEnabled(pendingToggleId, true);

                // Id 203 is the IM tile. Its confirmation toast is shown here, because its click
                // handler deferred the change instead of making it.
                if (pendingToggleId == 203) {
                    NotificationHelper.showBottomToast(getContext().getText(R.string.toast_call_protect_im));
                }

                pendingToggleId = 0;
            }

            MainActivity activity = getMainActivity();
            // Finishes the current MainActivity and starts a new one with the
            // "action_grant_permission_end_page_portal" action and FLAG_ACTIVITY_CLEAR_TASK. The
            // restart rebuilds the page, so the switch just enabled shows its new state.
            activity.finish();
            TouchLockCommons.startActivitySafely(activity, new Intent(activity, MainActivity.class).setAction("action_grant_permission_end_page_portal").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    @Override
    public void onPageShown() {
        // Rebinds every section from stored state each time the page is shown, since the settings
        // may have changed on other screens. The unlock card is rebuilt outright; the switch rows
        // are only rebound.
        updateProfileSection();
        buildUnlockSettings();
        bindAllSwitches();

        updatePocketTileIcon();
        updateFaceTileIcon();
        updateImTileIcon();
        updateCallNote();
    }

    /**
     * Clears unlockItems and the unlock container and builds them again. It always adds the
     * unlock-method row, then at most one hide-unlock-screen row chosen by purchase status and
     * remote config. It is synchronized because setupViews, onPageShown and three event handlers
     * all call it, and each call rewrites the shared list. prefs must already be set.
     */
    synchronized void buildUnlockSettings() {
        unlockItems.clear();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // unlock screen method
        PortalSettingItemArrow arrow = (PortalSettingItemArrow) inflater.inflate(R.layout.page_portal_setting_item_arrow, null);
        // The tag is the key updateUnlockDescriptions uses to fill in this row's description.
        arrow.setTag("unlock_method");
        arrow.getIcon().setText(R.string.iconfont_unlock_2);
        arrow.getTitle().setText(R.string.settings_unlock_method);
        arrow.getAction().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A completed profile first goes through the PIN check, started for a result with
                // request code 4. Otherwise the unlock-method settings open directly.
                if (TouchLockCommons.isProfileComplete()) {
                    MainActivity activity = getMainActivity();
                    if (activity != null)
                        TouchLockCommons.startActivityForResultSafely(activity, new Intent(activity, SettingsCheckPincodeActivity.class), 4);
                } else {
                    TouchLockCommons.startActivitySafely(getContext(), new Intent(getContext(), SettingsUnlockMethodActivity.class));
                }
            }
        });
        unlockItems.add(arrow);

        //hide unlock screen purchase
        int premiumState = PurchaseManager.getMonthlyStatus();

        boolean isPremiumServiceEnabled = RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("enablePremiumServices");

        // The reward-based row shows only with premium services on, status -1 and a stored reward
        // count above zero. Status 0 gets no hide-unlock-screen row from either branch, because
        // the switch branch also needs a nonzero status.
        if (isPremiumServiceEnabled && -1 == premiumState && prefs.getLongOrZero("count_reward_hide_unlock_screen") > 0) {
            PortalSettingItemIcon item = (PortalSettingItemIcon) LayoutInflater.from(getContext()).inflate(R.layout.page_portal_setting_item_icon, null);
            item.setTag("hide_unlock_screen_not_purchased");
            item.getTitle().setText(R.string.settings_hide_unlock_screen);
            item.getAction().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Offers a reward ad while the displayed-ad count is at most the daily limit.
                    // With a limit of 3, a count of 3 still opens the reward dialog and a count of
                    // 4 opens the purchase screen instead.
                    if (RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("enableNewRewardAd")
                            && prefs.getLongOrZero(
                                    "count_reward_ad_display")
                            <= RemoteConfigManager.getInstance().getRemoteConfig().getLong("rewardAdDisplayDailyCount")) {
                        // Do Reward Ad
                        TouchLockCommons.startActivitySafely(getContext(), new Intent(null, Uri.parse("action_portal"), getContext(), RewardAdInfoDialogActivity.class));

                    } else {
                        // Do Purchase
                        TouchLockCommons.startActivitySafely(getContext(), new Intent(getContext(), PurchaseActivity.class));
                    }
                }
            });
            unlockItems.add(item);
        } else {

            // Runs for status 1, and for -1 when the stored reward count is zero.
            if (RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("enablePremiumServices") && premiumState != 0) {
                PortalSettingItemSwitch item = (PortalSettingItemSwitch) inflater.inflate(R.layout.page_portal_setting_item_switch, null);
                item.setTag("hide_unlock_screen_purchased");
                item.getTitle().setText(R.string.settings_hide_unlock_screen);
                // Both description variants are hidden, leaving this switch row with only its
                // title.
                item.getDescription(true).setVisibility(View.GONE);
                item.getDescription(false).setVisibility(View.GONE);
                item.getAction().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Only a stored "PAID" subscription status toggles the hide flag. Every
                        // other status goes to the reward ad or the purchase screen with the same
                        // daily-count rule as the icon row.
                        if (RemoteConfigManager.getInstance().getPreferenceStore().getSubscriptionStatus().equals("PAID")) {
                            prefs.putBoolean("key_hide_unlock_pages", !prefs.getBoolean("key_hide_unlock_pages"));
                            // Re-reads key_hide_unlock_pages into the switch, so its checked state
                            // follows the stored flag.
                            updateUnlockDescriptions();
                        } else {
                            if (RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("enableNewRewardAd")
                                    && prefs.getLongOrZero(
                                            "count_reward_ad_display")
                                    <= RemoteConfigManager.getInstance().getRemoteConfig().getLong("rewardAdDisplayDailyCount")) {
                                // Do Reward Ad
                                TouchLockCommons.startActivitySafely(getContext(), new Intent(null,Uri.parse("action_portal"),getContext(),RewardAdInfoDialogActivity.class));
                            } else {
                                // Do Purchase
                                TouchLockCommons.startActivitySafely(getContext(), new Intent(getContext(), PurchaseActivity.class));
                            }
                        }
                    }
                });
                unlockItems.add(item);
            }
        }

        // fill in card
        LinearLayout settingsContainer = findViewById(R.id.unlock_settings_container);
        // Emptied first so repeated rebuilds never stack duplicate rows in the card.
        settingsContainer.removeAllViews();
        for (int i = 0, s = unlockItems.size(); i < s; i++) {
            settingsContainer.addView(unlockItems.get(i), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Puts a divider between rows but not after the last. With three rows, dividers follow
            // rows 0 and 1, so two dividers in all.
            if (i < s - 1) {
                View divider = inflater.inflate(R.layout.page_portal_setting_item_divider, null);
                settingsContainer.addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        // Descriptions are filled in after all rows exist, because that method reads them through
        // unlockItems.
        updateUnlockDescriptions();
    }



    /**
     * One-time setup of the whole page. It has to come before onPageShown and the event handlers,
     * since they use the views it finds, the prefs it assigns and the switch rows it creates. The
     * order inside it matters as well: prefs is assigned before buildUnlockSettings, which reads
     * it.
     */
    public void setupViews() {
            ad1Container = findViewById(R.id.ad1);
            ad2Container = findViewById(R.id.ad2);

            //Load ad
            adConfig = AdUtils.pickAdSource("home_page_ad");
            premiumState = PurchaseManager.getMonthlyStatus();

        // Compares how many times the user has locked the screen with a remote-config threshold.
        // With a threshold of 3, ads start at the fourth lock count.
        showAds = RemoteConfigManager.getInstance().getPreferenceStore().getLongOrZero("lockedTimes") > RemoteConfigManager.getInstance().getRemoteConfig().getLong("newUnlockAdDisplayLockCount");


            if(showAds) {
                // Logs the ad decision inputs joined by dashes, for example "true-0-true" for ads
                // on, status 0 and a connected network.
                AnalyticsLogger.logItemEvent("HomePage",String.valueOf(showAds)+"-"+String.valueOf(premiumState)+"-"+String.valueOf(TouchLockCommons.isNetworkConnected()));
                // An ad loads only with a network connection, the remote "newHomePortalShowAd"
                // flag on and a status other than premium (1). Otherwise both ad slots are hidden.
                if (TouchLockCommons.isNetworkConnected() && RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("newHomePortalShowAd") && 1 != premiumState) {


                    String adSource = adConfig.adSource;
                    // Any adSource other than these two loads nothing and leaves both containers
                    // as the layout set them.
                    if ("admob_native_advanced".equals(adSource)) {
                        loadAdmobAd(adConfig);
                    } else if ("max_native_ad".equals(adSource)) {
                        loadMaxAd(adConfig);
                    }

                } else {
                    ad1Container.setVisibility(View.GONE);
                    ad2Container.setVisibility(View.GONE);
                }
            }


        // Registration happens here, once per setupViews. onPageStopped unregisters, and
        // onPageStarted registers again once setup has run.
        EventBus.getDefault().register(this);
        // Marks the purchase flow as handled with "page_portal_create" each time the page is set
        // up.
        SubscriptionHelper.onPurchaseHandled("page_portal_create");

        prefs = RemoteConfigManager.getInstance().getPreferenceStore();

        profileContainer = findViewById(R.id.profile_container);
        spaceView = findViewById(R.id.space);

        profileImage = findViewById(R.id.profile);
        profileTitle = findViewById(R.id.profile_title);

        upgradeButton = findViewById(R.id.btn_upgrade);
        upgradeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                TouchLockCommons.startActivitySafely(getContext(), new Intent(getContext(), PurchaseActivity.class));
                AnalyticsLogger2.logEvent("portal_purchase_btn","click","");
            }
        });

        helperButton = findViewById(R.id.btn_helper);
        helperButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                TouchLockCommons.startActivitySafely(view.getContext(), new Intent("action_subscription", null, view.getContext(), BasicDialogActivity.class));
            }
        });

        scrollView = findViewById(R.id.scroll_view);
        // Drives a parallax effect on the profile header from the scroll position, but only while
        // the header is visible.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (profileContainer.getVisibility() == View.VISIBLE) {
                    // scroll parallax
                    int scrollY = scrollView.getScrollY();
                    // The header moves at half the scroll speed and never moves down. A scrollY of
                    // 100 gives a translation of -50, and min with 0 keeps it from going positive.
                    profileContainer.setTranslationY(Math.min(-scrollY / 2.0f, 0));

                    int spaceViewHeight = spaceView.getHeight();
                    // Skipped while the spacer has no measured height yet, which also rules out
                    // dividing by zero below.
                    if (spaceViewHeight > 0) {
                        if (scrollY >= spaceViewHeight) {
                            profileContainer.setAlpha(0.0f);
                        } else {
                            if (scrollY < spaceViewHeight / 2) {
                                profileContainer.setAlpha(1.0f);
                            } else {
                                // Fades out over the second half of the spacer's height, using
                                // integer halves. With a height of 200 and scrollY 150 the alpha
                                // is 1 - 50/100 = 0.5. Below 100 it stays 1, and at 200 or more
                                // the branch above sets 0.
                                profileContainer.setAlpha(1.0f - (float) (scrollY - spaceViewHeight / 2) / (float) (spaceViewHeight / 2));
                            }
                        }
                    }
                }
            }
        });

        buildUnlockSettings();

        // SETTINGS
        LayoutInflater inflater = LayoutInflater.from(getContext());
        PortalSettingItemSwitch item;
        LinearLayout settingsContainer = findViewById(R.id.lock_settings_container);

        // Float ball
        if (SettingHelper.isFeatureEnabled(901)) {
            FloatBallManager.getInstance(getContext()).showBall();
        }

        // Settings Switches
        ArrayList<Integer> settingsIds = new ArrayList<>();
        // Only features that SettingHelper reports as available get a switch row, and they appear
        // in this order.
        for (int feature : new int[]{
                101,
                102,
                103,
                104,
                105,
                901
        }) {
            if (SettingHelper.isFeatureAvailable(feature)) {
                settingsIds.add(feature);
            }
        }

        for (int i = 0; i < settingsIds.size(); i++) {
            int tag = settingsIds.get(i);
            item = (PortalSettingItemSwitch) inflater.inflate(R.layout.page_portal_setting_item_switch, null);
            // Stores the Integer feature id. refreshSwitch and bindSwitch cast it back to int to
            // find and bind this row.
            item.setTag(tag);

            switch (tag) {
                case 101:
                    item.getTitle().setText(R.string.settings_home_back_recent_keys);
                    item.getDescription(false).setText(R.string.portal_setting_item_description_home_back_recent_keys);
                    item.getAction().setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean nextState = !SettingHelper.isFeatureEnabled(101);
                            // Enabling while the accessibility settings exist but the service is off
                            // sends the user to the accessibility prompt. The switch is enabled
                            // later in onNavigation, not here.
                            if (nextState && TouchLockCommons.hasAccessibilityIntent() && !TouchLockCommons.isAccessibilityServiceEnabled()) {
                                // Sends the user to grant the accessibility permission, tagged so
                                // onNavigation can recognise the return.
                                BasicDialogActivity.startAccessibilityPermission(getContext(), "page_portal", "lock_home_key");

                                pendingToggleId = 101;
                            } else {
                                SettingHelper.setFeatureEnabled(101, nextState);
                                refreshSwitch(101);
                            }
                        }
                    });
                    break;
                case 102:
                    item.getTitle().setText(R.string.portal_setting_item_title_volume_buttons);
                    item.getDescription(false).setText(R.string.portal_setting_item_description_volume_buttons);
                    item.getAction().setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean nextState = !SettingHelper.isFeatureEnabled(102);
                            if (nextState && TouchLockCommons.hasAccessibilityIntent() && !TouchLockCommons.isAccessibilityServiceEnabled()) {
                                BasicDialogActivity.startAccessibilityPermission(getContext(), "page_portal", "lock_volume_keys");

                                pendingToggleId = 102;
                            } else {
                                SettingHelper.setFeatureEnabled(102, nextState);
                                refreshSwitch(102);
                            }
                        }
                    });
                    break;
                case 103:
                    item.getTitle().setText(R.string.settings_notification_panel_and_virtual_keys);
                    item.getDescription(false).setText(R.string.portal_setting_item_description_notification_panel_and_virtual_keys);
                    item.getAction().setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Turning this on never enables it right away. Without usage-stats
                            // permission the app-usage prompt opens and nothing is marked pending.
                            // Otherwise the pin-mode settings dialog opens and 103 is marked
                            // pending, which onNavigation enables on return. Turning it off is
                            // immediate.
                            boolean nextState = !SettingHelper.isFeatureEnabled(103);
                            if (nextState) {
                                if (TouchLockCommons.hasAccessibilityIntent() && !TouchLockCommons.hasUsageStatsPermission()) {
                                    BasicDialogActivity.startAppUsagePermission(getContext(), null, "page_portal", "lock_notification_panel_and_virtual_keys");
                                } else {
                                    TouchLockCommons.startActivitySafely(getContext(), new Intent("action_pin_mode_settings", null, getContext(), BasicDialogActivity.class));

                                    pendingToggleId = 103;
                                    AnalyticsLogger2.logEvent("advanced_lock_switch_on","portal","");
                                }
                            } else {
                                SettingHelper.setFeatureEnabled(103, nextState);
                                refreshSwitch(103);
                            }
                        }
                    });
                    break;
                case 104:
                    item.getTitle().setText(R.string.settings_notification_panel);
                    item.getDescription(false).setText(R.string.portal_setting_item_description_notification_panel);
                    item.getAction().setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean nextState = !SettingHelper.isFeatureEnabled(104);
                            // Needs usage-stats permission, not accessibility. When that is
                            // missing, the app-usage prompt opens and the switch stays pending.
                            if (nextState && TouchLockCommons.hasAccessibilityIntent() && !TouchLockCommons.hasUsageStatsPermission()) {
                                BasicDialogActivity.startAppUsagePermission(getContext(), null, "page_portal", "lock_notification_panel");
                                pendingToggleId = 104;
                            } else {
                                SettingHelper.setFeatureEnabled(104, nextState);
                                refreshSwitch(104);
                            }
                        }
                    });
                    break;
                case 105:
                    item.getTitle().setText(R.string.settings_netflix);
                    item.getDescription(false).setText(R.string.portal_setting_item_description_for_netflix);
                    item.getAction().setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean nextState = !SettingHelper.isFeatureEnabled(105);
                            if (nextState && TouchLockCommons.hasAccessibilityIntent() && !TouchLockCommons.hasUsageStatsPermission()) {
                                BasicDialogActivity.startAppUsagePermission(getContext(), null, "page_portal", "app_detect");
                                pendingToggleId = 105;
                            } else {
                                SettingHelper.setFeatureEnabled(105, nextState);
                                refreshSwitch(105);
                            }
                        }
                    });
                    break;
                case 901:
                    item.getTitle().setText(R.string.settings_lock_widget);
                    item.getDescription(false).setText(R.string.settings_lock_widget_description);
                    item.getAction().setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean nextState = !SettingHelper.isFeatureEnabled(901);
                            // Like the key switches, this needs accessibility to be on. Unlike
                            // them it stores no pending id, so onNavigation does not turn it on
                            // after the user returns.
                            if (nextState && TouchLockCommons.hasAccessibilityIntent() && !TouchLockCommons.isAccessibilityServiceEnabled()) {
                                BasicDialogActivity.startAccessibilityPermission(getContext(), "page_portal", "lock_volume_keys");
                            } else {
                                // The ball is shown or hidden before the new state is stored, so
                                // the widget and the stored setting change together.
                                if (!nextState) {
                                    FloatBallManager.getInstance(getContext()).hideBall();
                                } else {
                                    FloatBallManager.getInstance(getContext()).showBall();
                                }

                                SettingHelper.setFeatureEnabled(901, nextState);
                                refreshSwitch(901);
                            }
                        }
                    });
                    break;
            }

            // Registered for later rebinding. The divider below is added to the container only,
            // not to this list.
            switchItems.add(item);
            settingsContainer.addView(item, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            if (i < settingsIds.size() - 1) {
                // divider
                View divider = inflater.inflate(R.layout.page_portal_setting_item_divider, null);
                settingsContainer.addView(divider, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        // CALL PROTECT
        callProtectTitle = findViewById(R.id.call_protect);
        View callProtectContainer = findViewById(R.id.call_protect_container);
        pocketTile = findViewById(R.id.call_protect_pocket);
        faceTile = findViewById(R.id.call_protect_face);
        imTile = findViewById(R.id.call_protect_im);
        callNoteContainer = findViewById(R.id.call_protect_note_layout_container);
        // The whole call-protect section, including the tiles and their handlers, is set up only
        // on devices where call protect is supported. Elsewhere the title and container are
        // hidden.
        if (TouchLockCommons.isCallProtectSupported()) {
            callProtectTitle.setVisibility(View.VISIBLE);
            callProtectContainer.setVisibility(VISIBLE);
            callProtectTitle.getTitle().setText(R.string.settings_category_call_protect);
            callProtectTitle.getDescription().setText(R.string.settings_category_call_protect_description);
            // The description starts collapsed. The arrow icon toggles it, switching between down
            // and up glyphs to match.
            callProtectTitle.getDescription().setVisibility(GONE);
            callProtectTitle.getIcon().setText(R.string.iconfont_arrow_down);
            callProtectTitle.getIcon().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callProtectTitle.getDescription().getVisibility() == GONE) {
                        callProtectTitle.getDescription().setVisibility(VISIBLE);
                        callProtectTitle.getIcon().setText(R.string.iconfont_arrow_up);
                    } else {
                        callProtectTitle.getDescription().setVisibility(GONE);
                        callProtectTitle.getIcon().setText(R.string.iconfont_arrow_down);
                    }
                }
            });

            // Pocket Tile
            pocketTile.getTitle().setText(R.string.settings_telephony_prevent_answer_the_call);
            pocketTile.getAction().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity activity = getMainActivity();
                    if (activity != null) {
                        // The toggle happens only when MainActivity reports the
                        // "portal_call_protect_pocket" permission. Otherwise the click changes
                        // nothing here.
                        if (activity.hasPermission("portal_call_protect_pocket")) {
                            // toggle mode
                            boolean nextState = !prefs.isPreventAnswerTheCall();
                            prefs.setPreventAnswerTheCall(nextState);
                            if (nextState) {
                                NotificationHelper.showBottomToast(getContext().getText(R.string.toast_call_protect));

                                // set flag to hide feature promotion dialog
                                prefs.putBoolean("toggle_show_hint_call_protect_notification", false);
                                prefs.putBoolean("toggle_show_new_feature_call_protect_dialog", false);
                            }

                            updatePocketTileIcon();
                            // The call-note link depends on whether pocket or face protection is
                            // on, so it is rebuilt after each toggle.
                            updateCallNote();
                        }
                    }
                }
            });

            // Face Tile
            faceTile.getTitle().setText(R.string.settings_telephony_prevent_face_touching);
            faceTile.getAction().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity activity = getMainActivity();
                    if (activity != null) {
                        if (activity.hasPermission("portal_call_protect_face")) {
                            // toggle mode
                            boolean nextState = !prefs.isPreventFaceTouching();
                            prefs.setPreventFaceTouching(nextState);
                            if (nextState) {
                                NotificationHelper.showBottomToast(getContext().getText(R.string.toast_call_protect_face));

                                // set flag to hide feature promotion dialog
                                prefs.putBoolean("toggle_show_hint_call_protect_notification", false);
                                prefs.putBoolean("toggle_show_new_feature_call_protect_dialog", false);
                            }

                            updateFaceTileIcon();
                            updateCallNote();
                        }
                    }
                }
            });

            // IM Tile
            if (TouchLockCommons.hasCallBlockerInstalled()) {
                imTile.getTitle().setText(ImProtectManager.getInstance().buildHintText(getContext(), true));
                imTile.getAction().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // toggle mode
                        boolean nextState = !prefs.isPreventFaceTouchingForIm();
                        // Enabling needs this app to be listed for notification access. When it is
                        // not, the permission prompt opens and 203 is stored, and onNavigation
                        // later applies the change and shows the toast. Disabling is always
                        // immediate.
                        if (nextState && !TouchLockCommons.isOwnPackageListed()) {
                            BasicDialogActivity.startNotificationManagerPermission(getContext(), "page_portal");
                            pendingToggleId = 203;
                        } else {
                            prefs.setPreventFaceTouchingForIm(nextState);
                            if (nextState) {
                                NotificationHelper.showBottomToast(getContext().getText(R.string.toast_call_protect_im));
                            }

                            updateImTileIcon();
                        }
                    }
                });
                imTile.setVisibility(VISIBLE);
            } else {
                imTile.setVisibility(GONE);
            }

        } else {
            callProtectTitle.setVisibility(GONE);
            callProtectContainer.setVisibility(GONE);
        }

        // Advanced Settings
        findViewById(R.id.advance_settings).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), SettingsActivity.class);
                // CLEAR_TOP reuses an existing SettingsActivity in the task instead of stacking
                // another one, and the extra records that the portal opened it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("extra_from", "from_portal_page");
                TouchLockCommons.startActivitySafely(getContext(), intent);
            }
        });

        // When the monthly status is not premium but the stored subscription status says "PAID",
        // it starts an asynchronous purchase sync so the two can agree.
        if (premiumState != 1) {
            if (RemoteConfigManager.getInstance().getPreferenceStore().getSubscriptionStatus().equals("PAID")) {
                SubscriptionHelper.getInstance().syncPurchaseAsync();
            }
        }
    }

    /**
     * Sets the face tile's icon and background from the stored face-touching flag. It is called on
     * each show and after each toggle.
     */
    void updateFaceTileIcon() {
        if (prefs.isPreventFaceTouching()) {
            faceTile.getIcon().setImageResource(R.drawable.call_protect_facetouch_protect_active);
            faceTile.setBackgroundResource(R.drawable.call_protect_tile_bg_active);
        } else {
            faceTile.getIcon().setImageResource(R.drawable.call_protect_facetouch_protect);
            faceTile.setBackgroundResource(R.drawable.call_protect_tile_bg);
        }
    }

    /**
     * Same as the face tile, but reads the IM protection flag.
     */
    void updateImTileIcon() {
        if (prefs.isPreventFaceTouchingForIm()) {
            imTile.getIcon().setImageResource(R.drawable.call_protect_im_protect_active);
            imTile.setBackgroundResource(R.drawable.call_protect_tile_bg_active);
        } else {
            imTile.getIcon().setImageResource(R.drawable.call_protect_im_protect);
            imTile.setBackgroundResource(R.drawable.call_protect_tile_bg);
        }
    }

    /**
     * Purchase changes affect both the hide-unlock-screen row and the profile header, so both are
     * rebuilt on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PurchaseEvent event) {
        buildUnlockSettings();
        updateProfileSection();
    }

    void updateCallNote() {
        // Call Comments
        if (!TouchLockCommons.isCallProtectSupported() || (!prefs.isPreventAnswerTheCall() && !prefs.isPreventFaceTouching())
                || (1 == PurchaseManager.getMonthlyStatus() && prefs.getBoolean("toggle_hide_call_note"))) {
            // clean view and return
            callNoteContainer.removeAllViews();
            callNoteContainer.setVisibility(GONE);
        } else {

            String label = getContext().getString(R.string.portal_setting_item_title_call_note);

            int howManyNote = RemoteConfigManager.getInstance().getAppConfigStore().countNotes();
            // Appends the stored note count only when it is positive. For example, 3 notes gives
            // the title followed by " (3)", and zero notes gives the bare title.
            if (howManyNote > 0) {
                label += " (" + howManyNote + ")";
            }

            //  rebuild "Your Call Note"
            PortalSettingItemArrow item = (PortalSettingItemArrow) LayoutInflater.from(getContext()).inflate(R.layout.page_portal_setting_item_arrow, null);
            item.getIcon().setVisibility(View.GONE);
            item.getTitle().setText(label);
            item.getDescription().setVisibility(View.GONE);
            item.getAction().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TouchLockCommons.startActivitySafely(getContext(), new Intent("action_portal", null, getContext(), CallNoteListActivity.class));
                }
            });

            // A fresh row replaces the old one on each call, so the count and visibility always
            // match the current state.
            callNoteContainer.removeAllViews();
            callNoteContainer.addView(item, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            callNoteContainer.setVisibility(VISIBLE);
        }
    }

    /**
     * Sets the pocket tile's icon and background from the stored prevent-answer flag.
     */
    void updatePocketTileIcon() {
        if (prefs.isPreventAnswerTheCall()) {
            pocketTile.getIcon().setImageResource(R.drawable.call_protect_pocket_protect_active);
            pocketTile.setBackgroundResource(R.drawable.call_protect_tile_bg_active);
        } else {
            pocketTile.getIcon().setImageResource(R.drawable.call_protect_pocket_protect);
            pocketTile.setBackgroundResource(R.drawable.call_protect_tile_bg);
        }
    }

    /**
     * Rebinds the first switch row tagged with featureId. An id with no row, such as one that was
     * unavailable in setupViews, does nothing.
     */
    void refreshSwitch(int featureId) {
        for (PortalSettingItemSwitch item : switchItems) {
            if (featureId == (int) item.getTag()) {
                bindSwitch(item);
                break;
            }
        }
    }

    void bindSwitch(PortalSettingItemSwitch item) {
        // The checked state always comes from the stored feature flag, so a click that only opened
        // a permission prompt leaves the switch where it was.
        item.getActionSwitch().setChecked(SettingHelper.isFeatureEnabled((int) item.getTag()));
        item.updateDescription();
    }

    void bindAllSwitches() {
        for (PortalSettingItemSwitch item : switchItems) {
            bindSwitch(item);
        }
    }

    /**
     * Status 0 hides the header and its spacer, which also turns off the scroll parallax, since
     * that listener checks the header's visibility. Status 1 shows the premium image and the
     * helper button. Any other status shows the basic image and hides the helper button.
     */
    void updateProfileSection() {
        int premiumState = PurchaseManager.getMonthlyStatus();
        if (premiumState == 0) {
            profileContainer.setVisibility(GONE);
            spaceView.setVisibility(GONE);

        } else {
            profileContainer.setVisibility(VISIBLE);
            spaceView.setVisibility(VISIBLE);

            if (premiumState == 1) {
                profileImage.setImageResource(R.drawable.profile_img_purchased);
                profileTitle.setText(R.string.profile_title_premium);
                helperButton.setVisibility(View.VISIBLE);
            } else {
                profileImage.setImageResource(R.drawable.profile_img);
                profileTitle.setText(R.string.profile_title_basic);
                helperButton.setVisibility(View.GONE);
            }

            // This method never hides the upgrade button. It only shows it when the remote
            // "enableSubscription" flag is on.
            if (RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("enableSubscription")) {
                upgradeButton.setVisibility(VISIBLE);
            }
        }
    }

    void updateUnlockDescriptions() {
        for (View view : unlockItems) {
            // String.valueOf turns a null tag into "null", which falls to the default branch and
            // is left untouched.
            String tag = String.valueOf(view.getTag());
            switch (tag) {
                case "unlock_method":
                    String description;
                    if (prefs.isUnlockMethodQuickTap()) {
                        // The quick-tap description joins its label, a dash string and the current
                        // quick-tap detail from TouchLockCommons.
                        description = getResources().getString(R.string.settings_unlock_method_quick_tap) + getContext().getString(R.string.dash) + TouchLockCommons.getQuickTapDescription();
                    } else {
                        description = getResources().getString(R.string.settings_unlock_method_fingerprint);
                    }
                    ((PortalSettingItemArrow) view).getDescription().setText(description);
                    break;

                case "hide_unlock_screen_purchased":
                    ((PortalSettingItemSwitch) view).getActionSwitch().setChecked(prefs.getBoolean("key_hide_unlock_pages"));
                    break;
                case "hide_unlock_screen_not_purchased":
                    ((PortalSettingItemIcon) view).getDescription().setText(getContext().getString(R.string.reward_hide_unlock_screen, RemoteConfigManager.getInstance().getPreferenceStore().getLongOrZero("count_reward_hide_unlock_screen")));
                    break;
                default:
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CloseLayoutEvent event) {
        // Rebuilds the unlock card so it reflects any unlock setting changed while the other
        // layout was open.
        buildUnlockSettings();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EmptySetting event) {
        // EmptySetting triggers the same unlock-card rebuild.
        buildUnlockSettings();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CallProtectClickEvent event) {
        // A null key becomes "null" and matches neither case. callOnClick reruns the tile's own
        // handler, including its permission check.
        switch (String.valueOf(event.key)) {
            case "portal_call_protect_pocket":
                pocketTile.getAction().callOnClick();
                break;
            case "portal_call_protect_face":
                faceTile.getAction().callOnClick();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SettingRefreshEvent event) {
        // Only the switch for feature 103 is rebound. It is the feature enabled through the
        // pin-mode settings dialog, so other switches keep their current display.
        refreshSwitch(103);
    }
}
