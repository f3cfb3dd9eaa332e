/*
 * Singleton that decides from the monthly purchase status whether call protection is allowed, and
 * creates and keeps the latest call-end and missed-call ad controllers. Each create call first
 * reports the previous controller's ad type as the enabled source for its slot, then replaces that
 * controller.
 */
package com.quavinia.touchlock.lite.ad;

import com.quavinia.touchlock.lite.billing.PurchaseManager;
import com.quavinia.touchlock.lite.billing.SubscriptionHelper;

public class AdManager {
    private CallEndAd callEndAd;
    private MissedCallAd missedCallAd;

    private AdManager() {
    }

    private static class Holder {
        private static final AdManager INSTANCE = new AdManager();
    }

    public static AdManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Status 0 allows and, when handlePurchase is set, records the call_protect_service purchase.
     * Status 1 denies, and status 2 or any other value allows.
     */
    public static boolean isCallProtectAllowed(boolean handlePurchase) {
        switch (PurchaseManager.getMonthlyStatus()) {
            case 0:
                if (handlePurchase) {
                    SubscriptionHelper.onPurchaseHandled("call_protect_service");
                }
                return true;
            case 1:
                return false;

            case 2:
                return true;
        }
        return true;
    }

    /**
     * Does nothing before the first create. Native large and small map to admob_native_advanced
     * and banner maps to admob_banner; other or null types report nothing.
     */
    public void reportCallEndAd() {
        if (callEndAd != null) {
            if (callEndAd.isNativeLarge() || callEndAd.isNativeSmall()) {
                AdUtils.setSourceEnabled("call_protect_note_ad", "admob_native_advanced");
            } else if (callEndAd.isBanner()) {
                AdUtils.setSourceEnabled("call_protect_note_ad", "admob_banner");
            }
        }
    }

    public void reportMissedCallAd() {
        if (missedCallAd != null) {
            if (missedCallAd.isNativeLarge() || missedCallAd.isNativeSmall()) {
                AdUtils.setSourceEnabled("call_protect_missed_call_ad", "admob_native_advanced");
            } else if (missedCallAd.isBanner()) {
                AdUtils.setSourceEnabled("call_protect_missed_call_ad", "admob_banner");
            }
        }
    }

    public CallEndAd createCallEndAd() {
        // Runs on the controller about to be replaced, so the first call reports nothing and each
        // later call reports the previous controller.
        reportCallEndAd();
        return this.callEndAd = new CallEndAd();
    }

    public MissedCallAd createMissedCallAd() {
        reportMissedCallAd();
        return this.missedCallAd = new MissedCallAd();
    }

    public CallEndAd getCallEndAd() {
        return callEndAd;
    }

    public MissedCallAd getMissedCallAd() {
        return missedCallAd;
    }
}
