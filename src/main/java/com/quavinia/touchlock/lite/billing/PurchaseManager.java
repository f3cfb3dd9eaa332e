/*
 * Keeps the process-wide record of which products are purchased, in a singleton map keyed by
 * product id. The map is fed by refreshPurchases, a billing-client purchase query, and by the
 * purchase flow through recordPurchase. Each recorded entry saves the purchase token and purchase
 * data to the preference store, posts a PurchaseEvent and refreshes the main notification. It also
 * adjusts the preference flags for the score dialog and the hidden unlock pages. Status is
 * reported as 1, -1 or 0, for purchased, recorded without a purchase, or never recorded.
 */
package com.quavinia.touchlock.lite.billing;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.notification.NotificationHelper;
import com.quavinia.touchlock.lite.storage.PreferenceStore;
import com.quavinia.touchlock.lite.tracking.AnalyticsReporter;
import com.quavinia.touchlock.lite.billing.event.PurchaseEvent;
import com.quavinia.touchlock.lite.billing.client.BillingClientWrapper;
import com.quavinia.touchlock.lite.billing.client.BillingListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

public class PurchaseManager {

    /**
     * A missing key and an entry holding a null purchase mean different things (0 versus -1).
     * ConcurrentHashMap rejects null values, which is why each Purchase is wrapped in a
     * PurchaseRecord.
     */
    private Map<String, PurchaseRecord> purchasesBySku = new ConcurrentHashMap<String, PurchaseRecord>();

    private PurchaseManager() {

    }

    private static class PurchaseRecord {
        public Purchase purchase;
        public PurchaseRecord(Purchase purchase) {
            this.purchase = purchase;
        }
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialisation makes that creation thread safe.
     */
    private static class Holder {
        private static final PurchaseManager instance = new PurchaseManager();
    }

    public static PurchaseManager getInstance() {
        return Holder.instance;
    }

    // 1: purchased, -1: known but not purchased, 0: not yet known
    private int getPurchaseStatus(String productId) {
        if (!purchasesBySku.containsKey(productId)) {
            return 0;
        }
        if (purchasesBySku.get(productId).purchase != null) {
            return 1;
        }
        return -1;
    }

    public static int getMonthlyStatus() {
        return getInstance().getPurchaseStatus("com.quavinia.touchlock.lite.premium.monthly");
    }

    /**
     * Any code other than 1 or -1, in practice 0, maps to "unknown".
     */
    public static String getStatusLabel() {
        int monthlyStatus = getMonthlyStatus();
        switch (monthlyStatus) {
            case 1: {
                return "purchased";
            }
            case -1: {
                return "not_purchased";
            }
            default: {
                return "unknown";
            }
        }
    }

    /**
     * Acts once per purchased user. Only while the toggle is still state_unknown does it switch it
     * to state_on and set the threshold to the current lockedTimes plus 2; for example, 10
     * recorded locks give a threshold of 12. Later calls see state_on and change nothing.
     */
    private void applyScoreDialogState() {
        PreferenceStore preferenceStore = RemoteConfigManager.getInstance().getPreferenceStore();
        if (getMonthlyStatus() == 1) {
            if (TextUtils.equals(preferenceStore.getToggleState("state_show_score_dialog_for_purchased_user"), "state_unknown")) {
                preferenceStore.setString("state_show_score_dialog_for_purchased_user", "state_on");
                long currentLockedTimes = preferenceStore.getLongOrZero("lockedTimes");
                preferenceStore.setLong("count_minimum_lock_times_to_show_score_dialog_for_purchased_user", currentLockedTimes + 2);
            }
        }
    }

    /**
     * Runs before hidePagesIfPurchased in recordPurchase, so the flag is cleared for a
     * not-purchased record and set again only for a purchased one when checkRemote is on.
     */
    private void clearHidePages() {
        PreferenceStore preferenceStore = RemoteConfigManager.getInstance().getPreferenceStore();
        if (getMonthlyStatus() == -1 && preferenceStore.getBoolean("key_hide_unlock_pages")) {
            preferenceStore.putBoolean("key_hide_unlock_pages",false);
        }
    }

    private void hidePagesIfPurchased() {
        PreferenceStore preferenceStore = RemoteConfigManager.getInstance().getPreferenceStore();
        if (getMonthlyStatus() == 1 ) {
            preferenceStore.putBoolean("key_hide_unlock_pages", true);
        }
    }


    /**
     * synchronized serialises callers while the query is started. For each monthly SKU the
     * callback records the found purchase or null, persisting and reporting it with checkRemote
     * off. A refresh can therefore clear key_hide_unlock_pages but never set it.
     */
    public synchronized void refreshPurchases() {
        RemoteConfigManager.getInstance().getPreferenceStore().getPurchases();
        BillingListener billingListener = new BillingListener() {
            @Override
            public void onError(BillingClientWrapper wrapper, int responseCode, String debugMessage) {
                super.onError(wrapper, responseCode, debugMessage);
                wrapper.endConnection();
            }

            @Override
            public void onPurchasesUpdated(BillingClientWrapper wrapper, List<Purchase> purchaseList) {
                super.onPurchasesUpdated(wrapper, purchaseList);
                for (String sku: SubscriptionHelper.monthlySkus) {
                    recordPurchase(sku, SubscriptionHelper.findPurchase(sku, purchaseList),
                            true, true,false);
                }

                wrapper.endConnection();
            }
        };
        BillingClientWrapper billingClientWrapper = new BillingClientWrapper(billingListener);
        billingClientWrapper.queryPurchases();

    }

    /**
     * Returns null both when the product was never recorded and when it was recorded without a
     * purchase; getMonthlyStatus tells these two cases apart.
     */
    public Purchase getPurchase(String productId) {
        if (purchasesBySku.containsKey(productId)) {
            return purchasesBySku.get(productId).purchase;
        }
        return null;
    }

    /**
     * The map entry is replaced every time, so a later null record downgrades a product from 1 to
     * -1. The stored purchase token changes only for a non-null purchase, so the last known token
     * stays otherwise.
     */
    void recordPurchase(String productId, Purchase purchase, boolean persist, boolean reportEvent,boolean checkRemote) {
        purchasesBySku.put(productId, new PurchaseRecord(purchase));
        if (purchase != null) {
            RemoteConfigManager.getInstance().getPreferenceStore().setPurchaseToken(purchase.getPurchaseToken());
        }
        if (persist) {
            RemoteConfigManager.getInstance().getPreferenceStore().setPurchaseData(productId, purchase);
        }
        // Posted after the map update, so subscribers that read getMonthlyStatus see the new
        // value.
        EventBus.getDefault().post(new PurchaseEvent());
        NotificationHelper.refreshMainNotification();
        applyScoreDialogState();
        clearHidePages();
        if(checkRemote ){
            hidePagesIfPurchased();
        }

        if (reportEvent) {
            AnalyticsReporter.reportPurchase(productId, purchase);
        }
    }
}
