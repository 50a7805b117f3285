// Stand-in for Google Play Billing: only what MitrAccountPlugin calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult r);
    void onBillingServiceDisconnected();
}
