// Stand-in for Google Play Billing: only what MitrAccountPlugin calls.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    List<ProductDetailsParams> items;

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final BillingFlowParams flow = new BillingFlowParams();
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> l) { flow.items = l; return this; }
        /**
         * The id is dropped here, while Play Billing attaches it to the purchase.
         */
        public Builder setObfuscatedAccountId(String id) { return this; }
        public BillingFlowParams build() { return flow; }
    }

    /** Its own builder. */
    public static class ProductDetailsParams {
        ProductDetails details;
        String offerToken;

        public static ProductDetailsParams newBuilder() { return new ProductDetailsParams(); }
        public ProductDetailsParams setProductDetails(ProductDetails d) { details = d; return this; }
        public ProductDetailsParams setOfferToken(String t) { offerToken = t; return this; }
        public ProductDetailsParams build() { return this; }
    }
}
