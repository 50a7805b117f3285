// Stand-in for Google Play Billing: only what MitrAccountPlugin calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Client of a store that sells one subscription and whose payments never go through. Its own builder. */
public class BillingClient {

    public interface BillingResponseCode { int OK = 0, USER_CANCELED = 1, DEVELOPER_ERROR = 5, ITEM_NOT_OWNED = 8; }
    public interface ProductType { String SUBS = "subs"; }

    public interface PurchasesUpdatedListener { void onPurchasesUpdated(BillingResult r, List<Purchase> purchases); }
    public interface ProductDetailsResponseListener { void onProductDetailsResponse(BillingResult r, List<ProductDetails> list); }
    public interface PurchasesResponseListener { void onQueryPurchasesResponse(BillingResult r, List<Purchase> list); }
    public interface AcknowledgePurchaseResponseListener { void onAcknowledgePurchaseResponse(BillingResult r); }

    private static final ProductDetails PRO = new ProductDetails("mitr_pro", ProductType.SUBS, Arrays.asList(
        new ProductDetails.SubscriptionOfferDetails("monthly", null, "$4.99 P1M"),
        new ProductDetails.SubscriptionOfferDetails("monthly", "first-month-free", "Free P1M", "$4.99 P1M"),
        new ProductDetails.SubscriptionOfferDetails("yearly", null, "$39.99 P1Y")));

    /** The store's purchases, shared by every client of this process and its threads. */
    private static final List<Purchase> purchases = new CopyOnWriteArrayList<>();
    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");

    private PurchasesUpdatedListener listener;
    private boolean ready;

    public static BillingClient newBuilder(Context context) { return new BillingClient(); }
    public BillingClient setListener(PurchasesUpdatedListener l) { listener = l; return this; }
    public BillingClient enablePendingPurchases(PendingPurchasesParams p) { return this; }
    public BillingClient build() { return this; }

    public boolean isReady() { return ready; }

    /**
     * Ready at once, with OK reported on the calling thread, unlike Play Billing, which binds to
     * the store service and reports later.
     */
    public void startConnection(BillingClientStateListener l) {
        ready = true;
        l.onBillingSetupFinished(OK);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams q, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : q.products)
            if (p.id.equals(PRO.id) && p.type.equals(PRO.type)) found.add(PRO);
        l.onProductDetailsResponse(OK, found);
    }

    /** Takes the order; its payment stays pending. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams flow) {
        BillingFlowParams.ProductDetailsParams item = flow.items.get(0);
        boolean known = false;
        for (ProductDetails.SubscriptionOfferDetails o : item.details.getSubscriptionOfferDetails())
            known |= o.getOfferToken().equals(item.offerToken);
        if (!known) return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Unknown offer token " + item.offerToken);
        Purchase p = new Purchase(UUID.randomUUID().toString(), item.details.type);
        purchases.add(p);
        // No purchase screen opens, and the listener hears of the purchase before this returns;
        // Play Billing reports it after the user finishes the flow.
        listener.onPurchasesUpdated(OK, Collections.singletonList(p));
        return OK;
    }

    public void queryPurchasesAsync(QueryPurchasesParams q, PurchasesResponseListener l) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase p : purchases) if (p.type.equals(q.type)) found.add(p);
        l.onQueryPurchasesResponse(OK, found);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams a, AcknowledgePurchaseResponseListener l) {
        for (Purchase p : purchases) {
            if (p.getPurchaseToken().equals(a.token)) {
                p.acknowledged = true;
                l.onAcknowledgePurchaseResponse(OK);
                return;
            }
        }
        l.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token"));
    }
}
