/*
 * Tests PurchaseManager from the purchase page and from background refreshes. addTestPurchase
 * registers a monthly purchase with token token-1 on BillingClient, and a refresh or a resumed
 * PurchaseActivity picks it up; clearPurchasesForTest removes it. The tests check what
 * PurchaseManager leaves in the shared PreferenceStore: monthly status (-1 without a purchase, 1
 * with one), stored token, purchase list, hide-unlock-pages flag and score dialog settings. They
 * also check that AdManager stops allowing call protect ads once premium.
 */
package com.quavinia.touchlock.lite.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.quavinia.touchlock.lite.AppTest;
import com.quavinia.touchlock.lite.MainActivity;
import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.ad.AdManager;
import com.quavinia.touchlock.lite.storage.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;

/** The purchase page against the billing stand-in, which answers unpaid. */
public class PurchaseTest extends AppTest {
    /**
     * Product id that addTestPurchase uses and that PurchaseManager must recognise as the monthly
     * plan.
     */
    public static final String MONTHLY = "com.quavinia.touchlock.lite.premium.monthly";

    public static void addTestPurchase() {
        // Public and static so that other tests, such as AdTest, can switch premium on the same
        // way.
        BillingClient.addPurchaseForTest(new Purchase("GPA.1", "token-1", Collections.singletonList(MONTHLY)));
    }

    @Test
    public void portalUpgradeShowsProductBuyingEndsUnpaidATestPurchaseTurnsPremiumOn() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(-1, PurchaseManager.getMonthlyStatus());
        main.findViewById(R.id.btn_upgrade).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<PurchaseActivity> controller = Robolectric.buildActivity(PurchaseActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        PurchaseActivity page = controller.get();
        TextView buy = page.findViewById(R.id.btn_purchase_m);
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertTrue(buy.getText().toString().endsWith(page.getString(R.string.billing_charged_monthly)));
        // btn_vip stays gone while no purchase exists.
        assertEquals(View.GONE, page.findViewById(R.id.btn_vip).getVisibility());

        // Buying with no purchase registered ends unpaid: status stays -1, no token is stored, the
        // hidden pages flag stays off and call protect ads remain allowed.
        buy.performClick();
        ShadowLooper.idleMainLooper();
        PreferenceStore prefs = RemoteConfigManager.getInstance().getPreferenceStore();
        assertEquals(-1, PurchaseManager.getMonthlyStatus());
        assertFalse(prefs.getBoolean("key_hide_unlock_pages"));
        assertEquals("", prefs.getPurchaseToken());
        assertTrue(AdManager.isCallProtectAllowed(false));

        addTestPurchase();
        // Pausing and resuming makes the page query purchases again, and this time it finds the
        // test purchase.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(1, PurchaseManager.getMonthlyStatus());
        assertEquals("purchased", PurchaseManager.getStatusLabel());
        assertEquals("token-1", prefs.getPurchaseToken());
        assertEquals("token-1", prefs.getPurchases().get(0).getPurchaseToken());
        assertFalse(AdManager.isCallProtectAllowed(false));
    }

    @Test
    public void refreshSetsScoreDialogOnceAndClearsHiddenPagesWhenThePurchaseIsGone() {
        PreferenceStore prefs = RemoteConfigManager.getInstance().getPreferenceStore();
        // Before any refresh has run, the status label is "unknown".
        assertEquals("unknown", PurchaseManager.getStatusLabel());
        prefs.setLong("lockedTimes", 10);
        addTestPurchase();
        PurchaseManager.getInstance().refreshPurchases();
        ShadowLooper.idleMainLooper();
        assertEquals("state_on", prefs.getToggleState("state_show_score_dialog_for_purchased_user"));
        // With lockedTimes at 10, the refresh stores 12, two more than the current count, as the
        // score dialog threshold and switches that dialog on.
        assertEquals(12, prefs.getLongOrZero("count_minimum_lock_times_to_show_score_dialog_for_purchased_user"));
        // a passive refresh never sets the flag
        assertFalse(prefs.getBoolean("key_hide_unlock_pages"));
        // The flag is set by hand so the next refresh can be seen clearing it.
        prefs.putBoolean("key_hide_unlock_pages", true);

        // lockedTimes is raised to 20 before the second refresh, yet the threshold stays at 12,
        // which shows it is set only once.
        prefs.setLong("lockedTimes", 20);
        BillingClient.clearPurchasesForTest();
        PurchaseManager.getInstance().refreshPurchases();
        ShadowLooper.idleMainLooper();
        assertEquals(-1, PurchaseManager.getMonthlyStatus());
        assertFalse(prefs.getBoolean("key_hide_unlock_pages"));
        assertEquals(12, prefs.getLongOrZero("count_minimum_lock_times_to_show_score_dialog_for_purchased_user"));
        assertEquals("token-1", prefs.getPurchaseToken());
        // Losing the purchase resets the status to -1, clears the hidden pages flag and the
        // purchase list, and keeps the last token.
        assertTrue(prefs.getPurchases().isEmpty());
    }
}
