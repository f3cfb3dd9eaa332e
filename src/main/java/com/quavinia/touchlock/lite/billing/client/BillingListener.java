/*
 * Base listener with no-op success callbacks and a logging error callback. Callers subclass it and
 * override only what they use.
 */
package com.quavinia.touchlock.lite.billing.client;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Results of one BillingClientWrapper request. Callers override the callbacks they need and end
 * the wrapper's connection there.
 */
public class BillingListener {

    public void onError(BillingClientWrapper wrapper, int responseCode, String debugMessage) {
        // By default an error is only logged with its code and message.
        Log.w("KingLogBilling", "billing error " + responseCode + ": " + debugMessage);
    }

    /**
     * Empty unless overridden, so an unhandled result is dropped silently.
     */
    public void onPurchasesUpdated(BillingClientWrapper wrapper, List<Purchase> purchaseList) {
    }

    public void onSkuDetailsLoaded(BillingClientWrapper wrapper, List<SkuDetails> skuDetailsList) {
    }
}
