// Stand-in for Google Play Billing's SkuDetails: knows its product id; with no store there is no price.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        // Always empty, unlike Play Billing's formatted price.
        return "";
    }
}
