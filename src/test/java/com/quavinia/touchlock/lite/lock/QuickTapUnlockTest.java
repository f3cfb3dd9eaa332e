/*
 * Locks through the service's notification action and unlocks by clicking the lock screen's
 * quick-tap container. It checks that an unfinished run followed by a pause stays locked and that
 * a full run removes the lock screen and shows the unlock summary. A second case unlocks through
 * LockUtils.unlock and scans the started activities for one of three interstitial activity
 * classes, first without and then with a test purchase.
 */
package com.quavinia.touchlock.lite.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quavinia.touchlock.lite.R;
import com.quavinia.touchlock.lite.ad.FBInterstitialAdsActivity;
import com.quavinia.touchlock.lite.ad.MaxInterstitialActivity;
import com.quavinia.touchlock.lite.ad.MoPubInterstitialActivity;
import com.quavinia.touchlock.lite.billing.PurchaseManager;
import com.quavinia.touchlock.lite.billing.PurchaseTest;
import com.quavinia.touchlock.lite.lock.layout.LockScreenLayout;
import com.quavinia.touchlock.lite.lock.layout.UnlockSummaryLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The set number of quick taps on the lock screen's icon unlocks; fewer keep it locked. */
public class QuickTapUnlockTest extends LockHarness {

    @Test
    public void theSetNumberOfQuickTapsUnlocksWithTheSummary() {
        // Three taps are needed, so the two-then-pause run below falls short.
        prefs.setUnlockClickTimes(3);
        startService("ACTION_LOCK_SCREEN_FROM_NOTIFICATION");
        // The icon takes taps once its appearing animation has played.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        LockScreenLayout lockScreen = overlay(LockScreenLayout.class);
        // These two clicks land on the layout, not on the icon; they are the touches the summary
        // later counts.
        lockScreen.performClick();
        lockScreen.performClick();
        View icon = lockScreen.findViewById(R.id.quick_tap_container);

        icon.performClick();
        icon.performClick();
        // 600 ms without a tap ends the run of two, so the next click starts again at 1.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        deliverServiceIntents();
        assertNotNull("two taps of three, then a pause: still locked", session());
        overlay(LockScreenLayout.class);

        // Three clicks with no time passing between them complete the run.
        icon.performClick();
        icon.performClick();
        icon.performClick();
        ShadowLooper.idleMainLooper();
        deliverServiceIntents();
        assertNull(session());
        assertFalse(overlayTypes().contains(LockScreenLayout.class));
        TextView touchesBlocked = overlay(UnlockSummaryLayout.class).findViewById(R.id.protected_times);
        // Expects the two layout clicks made earlier, written with a trailing space.
        assertEquals("2 ", touchesBlocked.getText().toString());
    }

    /** The unlock interstitial that the summary starts from the default ad sources, past the lock count. */
    private Class<?> interstitialAfterAnUnlock() {
        // Sets the stored lock count ahead, so this unlock is already past it.
        prefs.setLong("lockedTimes", 10);
        startService("ACTION_LOCK_SCREEN_FROM_NOTIFICATION");
        LockUtils.unlock("unlock_by_lock_screen_layout_icon");
        deliverServiceIntents();
        // Three seconds lets the summary's delayed work run and start any interstitial.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        overlay(UnlockSummaryLayout.class);
        // Drains every started activity and returns the first that is one of the three
        // interstitial classes; null means none was started.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            for (Class<?> ad : new Class<?>[]{FBInterstitialAdsActivity.class, MoPubInterstitialActivity.class, MaxInterstitialActivity.class}) {
                if (ad.getName().equals(started.getComponent().getClassName())) return ad;
            }
        }
        return null;
    }

    @Test
    public void anUnlockPastTheLockCountStartsAnInterstitialButNoneWhenPremium() {
        assertNotNull(interstitialAfterAnUnlock());
        PurchaseTest.addTestPurchase();
        // Refreshed after adding the purchase, so the second unlock sees the premium state.
        PurchaseManager.getInstance().refreshPurchases();
        assertNull(interstitialAfterAnUnlock());
    }
}
