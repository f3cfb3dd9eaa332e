/*
 * Exercises three ad paths. The first is the portal's rewarded ad for hiding the unlock screen.
 * The second is the portal home banner, which depends on lock count and premium. The third is the
 * banner on the missed call screen that CallProtectService raises. setConfig overwrites remote
 * config defaults on the shared RemoteConfigManager, and the @After method puts the missed call
 * setting back so later tests see the earlier value. Premium is switched on with
 * PurchaseTest.addTestPurchase, then a purchase refresh and a looper idle, after which ad
 * decisions read the new state.
 */
package com.quavinia.touchlock.lite.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.quavinia.touchlock.lite.AppTest;
import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.billing.PurchaseManager;
import com.quavinia.touchlock.lite.billing.PurchaseTest;
import com.quavinia.touchlock.lite.call.CallProtectService;
import com.quavinia.touchlock.lite.dialog.ImageButtonDialogActivity;
import com.quavinia.touchlock.lite.lock.layout.CallProtectSeaweedMissedCallLayout;
import com.quavinia.touchlock.lite.storage.PreferenceStore;
import com.quavinia.touchlock.lite.widget.PortalSettingItemSwitch;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Ads through the stand-ins. */
public class AdTest extends AppTest {

    private static final String MISSED_CALL_AD = "callProtectMissedCallAdSettings";
    /**
     * Holds the missed call setting as it was before a test changed it; it stays null in tests
     * that never touch it, so the restore is skipped there.
     */
    private String missedCallAdDefault;

    @After
    public void restoreCallAdSettings() {
        if (missedCallAdDefault != null) setConfig(MISSED_CALL_AD, missedCallAdDefault);
    }

    static void setConfig(String key, String value) {
        RemoteConfigManager.getInstance().getRemoteConfig().setDefaultsAsync(Collections.<String, Object>singletonMap(key, value));
    }

    @Test
    public void portalHideUnlockScreenRunsTheRewardedAdAndGrantsItsReward() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The row is found by its tag inside the unlock settings container, and getAction returns
        // the view that reacts to the click.
        PortalSettingItemSwitch row = main.findViewById(R.id.unlock_settings_container).findViewWithTag("hide_unlock_screen_purchased");
        row.getAction().performClick();
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(RewardAdInfoDialogActivity.class.getName(), info.getComponent().getClassName());

        RewardAdInfoDialogActivity dialog = Robolectric.buildActivity(RewardAdInfoDialogActivity.class, info).setup().get();
        // The info dialog first starts ImageButtonDialogActivity for a result. Only after
        // RESULT_OK is fed back does the dialog start NewRewardAdsActivity with action_portal.
        Intent intro = shadowOf(dialog).getNextStartedActivityForResult().intent;
        assertEquals(ImageButtonDialogActivity.class.getName(), intro.getComponent().getClassName());
        shadowOf(dialog).receiveResult(intro, Activity.RESULT_OK, null);
        Intent adIntent = shadowOf(dialog).getNextStartedActivity();
        assertEquals(NewRewardAdsActivity.class.getName(), adIntent.getComponent().getClassName());
        assertEquals("action_portal", adIntent.getAction());

        NewRewardAdsActivity ad = Robolectric.buildActivity(NewRewardAdsActivity.class, adIntent).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceStore prefs = RemoteConfigManager.getInstance().getPreferenceStore();
        // After the ad runs, the hide-unlock-screen reward count reads 5 and the ad display count
        // reads 1, and the ad activity finishes itself.
        assertEquals(5, prefs.getLongOrZero("count_reward_hide_unlock_screen"));
        assertEquals(1, prefs.getLongOrZero("count_reward_ad_display"));
        assertTrue(ad.isFinishing());
    }

    @Test
    public void portalHomeAdShowsAfterEnoughLocksButNotWhenPremium() {
        ShadowSettings.setCanDrawOverlays(true);
        // With lockedTimes at 4, the home banner R.id.ad2 shows for a user without a purchase.
        RemoteConfigManager.getInstance().getPreferenceStore().setLong("lockedTimes", 4);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ad2).getVisibility());

        PurchaseTest.addTestPurchase();
        // The idle lets the refresh result be stored. The banner is decided when an activity is
        // built, so a new MainActivity is needed to see the change.
        PurchaseManager.getInstance().refreshPurchases();
        ShadowLooper.idleMainLooper();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, again.findViewById(R.id.ad2).getVisibility());
    }

    @Test
    public void aMissedCallShowsItsBannerButNoAdLoadsWhenPremium() {
        missedCallAdDefault = RemoteConfigManager.getInstance().getRemoteConfig().getString(MISSED_CALL_AD);
        // Sets the missed call ad setting to JSON whose id, unit-1, is what the loaded missed call
        // ad must report.
        setConfig(MISSED_CALL_AD, "{\"type\":\"BA\",\"id\":\"unit-1\"}");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The refresh runs with no test purchase registered, so the ring below is handled for a
        // user without premium.
        PurchaseManager.getInstance().refreshPurchases();
        ShadowLooper.idleMainLooper();
        Intent ring = new Intent("action_phone_ring").putExtra("extra_number", "5550100");
        // The ring intent with a number reaches a new service as start id 1, and by the next idle
        // AdManager holds a loaded missed call ad.
        ServiceController<CallProtectService> call = Robolectric.buildService(CallProtectService.class, ring).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        MissedCallAd missedCallAd = AdManager.getInstance().getMissedCallAd();
        assertEquals("unit-1", missedCallAd.getAdUnitId());
        assertTrue(missedCallAd.isLoaded());

        // The idle intent goes to the same service instance that saw the ring. The 1500 ms idle
        // lets the delayed work attach the missed call overlay.
        call.withIntent(new Intent("action_phone_idle")).startCommand(0, 2);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        View layout = null;
        // Searches every view the window manager holds, so if several missed call layouts are
        // attached the last one wins.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof CallProtectSeaweedMissedCallLayout) layout = view;
        }
        ViewGroup adArea = layout.findViewById(R.id.ad_area);
        assertEquals(View.VISIBLE, adArea.getVisibility());
        assertTrue(adArea.findViewById(R.id.ad_content) != null);

        PurchaseTest.addTestPurchase();
        PurchaseManager.getInstance().refreshPurchases();
        ShadowLooper.idleMainLooper();
        // A second ring, now with premium, goes to a newly built service; assertSame shows that
        // AdManager still holds the same ad object, with no new one made.
        Robolectric.buildService(CallProtectService.class, ring).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertSame(missedCallAd, AdManager.getInstance().getMissedCallAd());
    }
}
