// Stand-in for Google Play Billing: only what MitrAccountPlugin calls.
package com.android.billingclient.api;

public class Purchase {

    public interface PurchaseState { int PURCHASED = 1, PENDING = 2; }

    private final String token;
    final String type;
    /**
     * Starts pending; Play Billing takes it from purchase data.
     */
    private int state = PurchaseState.PENDING;
    boolean acknowledged;

    Purchase(String token, String type) {
        this.token = token;
        this.type = type;
    }

    public String getPurchaseToken() { return token; }
    public int getPurchaseState() { return state; }
    public boolean isAcknowledged() { return acknowledged; }
}
