// Stand-in for Google Play Billing's Purchase: only a test makes one (see BillingClient.addPurchaseForTest).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String orderId;
    private final String purchaseToken;
    private final List<String> skus;

    public Purchase(String orderId, String purchaseToken, List<String> skus) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.skus = skus;
    }

    /**
     * Rebuilds a purchase from the JSON that getOriginalJson gave, as the app stores it.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // The signature is ignored here, while Play Billing's Purchase keeps it for getSignature.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.orderId = json.optString("orderId");
        this.purchaseToken = json.optString("purchaseToken");
        this.skus = new ArrayList<>();
        JSONArray productIds = json.optJSONArray("productIds");
        for (int i = 0; productIds != null && i < productIds.length(); i++) {
            skus.add(productIds.getString(i));
        }
    }

    public String getOriginalJson() {
        try {
            // Rebuilt from three fields, whereas Play Billing returns the exact JSON string the
            // purchase was made from.
            return new JSONObject().put("orderId", orderId).put("purchaseToken", purchaseToken)
                    .put("productIds", new JSONArray(skus)).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getSkus() {
        return skus;
    }
}
