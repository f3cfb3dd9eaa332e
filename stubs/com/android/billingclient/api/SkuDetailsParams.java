// Stand-in for Google Play Billing's SkuDetailsParams: the product ids to look up.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private List<String> skus = new ArrayList<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public List<String> getSkusList() {
        return skus;
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) {
            // The type is ignored; Play Billing keeps it to choose in-app or subscription
            // products.
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
