/*
 * Wraps one Play Billing client for a caller's request. Every request is a Runnable passed to
 * execute, which runs it once the client is connected or reports a setup failure. Query results
 * and purchase-flow results both go through onPurchasesUpdated to the one BillingListener, as
 * onPurchasesUpdated or onError. The caller ends the connection.
 */
package com.quavinia.touchlock.lite.billing.client;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.quavinia.touchlock.lite.MainApplication;

import java.util.List;

/**
 * One billing client for one request. Each request connects first, and every result, purchases
 * from a purchase flow included, goes to the listener.
 */
public class BillingClientWrapper implements PurchasesUpdatedListener {
    /**
     * Receives every result and error of this wrapper.
     */
    private final BillingListener listener;
    /**
     * Built once per wrapper with this object as its purchases listener.
     */
    private final BillingClient billingClient;

    public BillingClientWrapper(BillingListener listener) {
        this.listener = listener;
        // Pending purchases are enabled, which the billing library requires before build succeeds.
        billingClient = BillingClient.newBuilder(MainApplication.getInstance())
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Runs the request once connected. A failed setup is reported through onError instead.
     */
    private void execute(final Runnable request) {
        // An already connected client runs the request straight away, on the calling thread.
        if (billingClient.isReady()) {
            request.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Only an OK setup runs the request; any other code goes to onError and the
                // request is dropped.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    request.run();
                } else {
                    listener.onError(BillingClientWrapper.this, result.getResponseCode(), result.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * The subscriptions that the store holds for this user.
     */
    public void queryPurchases() {
        // Only subscription purchases are queried.
        execute(new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        // Routed through the same method as purchase-flow results, so listeners
                        // handle both the same way.
                        onPurchasesUpdated(result, purchases);
                    }
                });
            }
        });
    }

    public void querySkuDetails(final String skuType, final List<String> skus) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Builds one request for the given type and product ids.
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                        // An OK code with a null list is reported as an error, carrying the OK
                        // code.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            listener.onSkuDetailsLoaded(BillingClientWrapper.this, skuDetailsList);
                        } else {
                            listener.onError(BillingClientWrapper.this, result.getResponseCode(), result.getDebugMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * The outcome arrives in onPurchasesUpdated; a flow that cannot start is reported at once.
     */
    public void launchPurchaseFlow(final Activity activity, final SkuDetails skuDetails) {
        execute(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                // Success here means only that the flow started; the purchase itself arrives later
                // in onPurchasesUpdated.
                BillingResult result = billingClient.launchBillingFlow(activity, params);
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    listener.onError(BillingClientWrapper.this, result.getResponseCode(), result.getDebugMessage());
                }
            }
        });
    }

    public void endConnection() {
        // The client is closed here, so each wrapper serves until its caller ends it.
        billingClient.endConnection();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // For example, a user who cancels the flow gets onError with USER_CANCELED; an OK code
        // with null purchases also goes to onError.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            listener.onPurchasesUpdated(this, purchases);
        } else {
            listener.onError(this, result.getResponseCode(), result.getDebugMessage());
        }
    }
}
