// Stand-in for Google Play Billing: only what MitrAccountPlugin calls.
package com.android.billingclient.api;

import java.util.List;

/** Its own builder, as is Product. */
public class QueryProductDetailsParams {
    List<Product> products;

    public static QueryProductDetailsParams newBuilder() { return new QueryProductDetailsParams(); }
    public QueryProductDetailsParams setProductList(List<Product> l) { products = l; return this; }
    public QueryProductDetailsParams build() { return this; }

    public static class Product {
        String id, type;

        public static Product newBuilder() { return new Product(); }
        public Product setProductId(String i) { id = i; return this; }
        public Product setProductType(String t) { type = t; return this; }
        /**
         * Missing id or type passes here; Play Billing's build throws instead.
         */
        public Product build() { return this; }
    }
}
