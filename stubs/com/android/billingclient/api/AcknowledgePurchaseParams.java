// Stand-in for Google Play Billing: only what MitrAccountPlugin calls.
package com.android.billingclient.api;

/** Its own builder. */
public class AcknowledgePurchaseParams {
    String token;

    public static AcknowledgePurchaseParams newBuilder() { return new AcknowledgePurchaseParams(); }
    public AcknowledgePurchaseParams setPurchaseToken(String t) { token = t; return this; }
    public AcknowledgePurchaseParams build() { return this; }
}
