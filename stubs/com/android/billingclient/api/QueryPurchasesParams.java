// Stand-in for Google Play Billing: only what MitrAccountPlugin calls.
package com.android.billingclient.api;

/** Its own builder. */
public class QueryPurchasesParams {
    String type;

    public static QueryPurchasesParams newBuilder() { return new QueryPurchasesParams(); }
    public QueryPurchasesParams setProductType(String t) { type = t; return this; }
    public QueryPurchasesParams build() { return this; }
}
