/*
 * Connects the web page to the system browser for sign-in and to Play Billing for one subscription
 * product. Every billing method first goes through withBilling, which reuses a ready client or
 * builds and connects a new one. products and buy then go through loadDetails, which queries the
 * product once and caches the answer. buy parks its call in pendingBuy so the purchase listener
 * registered on the client can settle it when the Play sheet closes. restore and acknowledge need
 * only a connected client.
 */
package xyz.lorvevel.app;

import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.List;

/**
 * Native Android side of the mitr account system:
 *   · openSignIn — open the system browser for Google sign-in
 *   · products / buy / restore / acknowledge — Google Play Billing
 */
@CapacitorPlugin(name = "MitrAccount")
public class MitrAccountPlugin extends Plugin {

    /**
     * Product id queried as a subscription; the first matching result is kept in details.
     */
    private static final String PRODUCT = "mitr_pro";
    /**
     * Created by withBilling and set back to null on disconnect, so the next billing call builds
     * and connects a fresh client.
     */
    private BillingClient billing;
    /**
     * Filled by the first successful product query and never cleared here, so later calls skip the
     * query.
     */
    private ProductDetails details;
    /**
     * The buy call waiting for the purchase listener; only one is held, and it is cleared when
     * settled.
     */
    private PluginCall pendingBuy;

    @PluginMethod
    public void openSignIn(PluginCall call) {
        // Defaults to "/studio" and is URL-encoded into the sign-in request; the call resolves as
        // soon as the browser intent is sent, not when sign-in finishes.
        String next = call.getString("next", "/studio");
        Intent i = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://clipstudio.example/api/auth/google?app=1&next=" + Uri.encode(next)));
        getActivity().startActivity(i);
        call.resolve();
    }

    /**
     * The same call is rejected if a new connection fails, and in that case then never runs.
     */
    private void withBilling(Runnable then, PluginCall call) {
        if (billing != null && billing.isReady()) { then.run(); return; }
        // Every purchase update from the Play sheet is routed to onPurchases; the billing library
        // requires pending purchases to be enabled before build.
        billing = BillingClient.newBuilder(getContext())
            .setListener((r, purchases) -> onPurchases(r, purchases))
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build();
        billing.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) {
                // Only an OK setup runs the queued work; any other code rejects with the library's
                // debug message.
                if (r.getResponseCode() == BillingClient.BillingResponseCode.OK) then.run();
                else call.reject("Google Play billing unavailable: " + r.getDebugMessage());
            }
            @Override public void onBillingServiceDisconnected() { billing = null; }
        });
    }

    /**
     * Must run inside withBilling, since it uses billing directly.
     */
    private void loadDetails(PluginCall call, Runnable then) {
        if (details != null) { then.run(); return; }
        QueryProductDetailsParams q = QueryProductDetailsParams.newBuilder()
            .setProductList(Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(PRODUCT).setProductType(BillingClient.ProductType.SUBS).build()))
            .build();
        billing.queryProductDetailsAsync(q, (r, list) -> {
            // An error code, a null list and an empty list all reject the call the same way.
            if (r.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null || list.isEmpty()) {
                call.reject("mitr Pro is not available in Play yet");
                return;
            }
            // Only the first entry is kept, as the query names a single product.
            details = list.get(0);
            then.run();
        });
    }

    @PluginMethod
    public void products(PluginCall call) {
        withBilling(() -> loadDetails(call, () -> {
            JSArray plans = new JSArray();
            // Each base plan and each offer on it becomes one plan entry.
            for (ProductDetails.SubscriptionOfferDetails o : details.getSubscriptionOfferDetails()) {
                List<ProductDetails.PricingPhase> phases = o.getPricingPhases().getPricingPhaseList();
                // The last pricing phase is the recurring one: for phases [free trial, monthly
                // price] the entry reports the monthly price and "P1M".
                ProductDetails.PricingPhase last = phases.get(phases.size() - 1);
                JSObject p = new JSObject();
                p.put("basePlanId", o.getBasePlanId());
                // Null for a plain base plan with no offer.
                p.put("offerId", o.getOfferId());
                p.put("price", last.getFormattedPrice());
                p.put("period", last.getBillingPeriod());     // "P1M" / "P1Y"
                plans.put(p);
            }
            JSObject out = new JSObject();
            out.put("plans", plans);
            call.resolve(out);
        }), call);
    }

    @PluginMethod
    public void buy(PluginCall call) {
        String basePlan = call.getString("basePlanId", "monthly");
        // Empty means no account id is attached to the purchase.
        String accountId = call.getString("accountId", "");
        withBilling(() -> loadDetails(call, () -> {
            ProductDetails.SubscriptionOfferDetails offer = null;
            for (ProductDetails.SubscriptionOfferDetails o : details.getSubscriptionOfferDetails()) {
                // The first offer on the matching base plan is taken, then replaced by any later
                // one that has an offer id. For [monthly with no offer, monthly trial offer], the
                // trial offer wins; among several offers, the last listed wins.
                if (o.getBasePlanId().equals(basePlan)
                    && (offer == null || o.getOfferId() != null)) offer = o;
            }
            if (offer == null) { call.reject("Plan not found: " + basePlan); return; }
            BillingFlowParams.Builder flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .setOfferToken(offer.getOfferToken()).build()));
            // Set only when the page supplied an account id; Play stores it with the purchase.
            if (!accountId.isEmpty()) flow.setObfuscatedAccountId(accountId);
            // Stored before launching so onPurchases can find the call; launchBillingFlow must run
            // on the UI thread.
            pendingBuy = call;
            getActivity().runOnUiThread(() -> {
                BillingResult r = billing.launchBillingFlow(getActivity(), flow.build());
                // A non-OK launch means the sheet never opened, so the call is rejected here. The
                // null check skips the case where the listener has already taken the call.
                if (r.getResponseCode() != BillingClient.BillingResponseCode.OK && pendingBuy != null) {
                    pendingBuy.reject("Could not open Google Play: " + r.getDebugMessage());
                    pendingBuy = null;
                }
            });
        }), call);
    }

    /** Purchase result from the Play purchase sheet. */
    private void onPurchases(BillingResult r, List<Purchase> purchases) {
        // Taken and cleared first, so updates that arrive with no buy waiting are ignored.
        PluginCall call = pendingBuy;
        pendingBuy = null;
        if (call == null) return;
        if (r.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            call.reject("cancelled"); return;
        }
        if (r.getResponseCode() != BillingClient.BillingResponseCode.OK
            || purchases == null || purchases.isEmpty()) {
            call.reject("Purchase failed: " + r.getDebugMessage()); return;
        }
        // Only the first purchase is reported, since the flow was launched for one product.
        Purchase p = purchases.get(0);
        JSObject out = new JSObject();
        out.put("purchaseToken", p.getPurchaseToken());
        // A pending purchase already has a token but is not yet paid; the page gets both and
        // decides.
        out.put("pending", p.getPurchaseState() == Purchase.PurchaseState.PENDING);
        call.resolve(out);
    }

    /** Tokens of the purchased subscriptions. */
    @PluginMethod
    public void restore(PluginCall call) {
        withBilling(() -> {
            QueryPurchasesParams q = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build();
            billing.queryPurchasesAsync(q, (r, list) -> {
                JSArray tokens = new JSArray();
                // Only PURCHASED entries are returned; pending ones are left out.
                for (Purchase p : list)
                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                        tokens.put(p.getPurchaseToken());
                JSObject out = new JSObject();
                out.put("tokens", tokens);
                call.resolve(out);
            });
        }, call);
    }

    @PluginMethod
    public void acknowledge(PluginCall call) {
        String token = call.getString("purchaseToken", "");
        // The call resolves with no data once Play answers the acknowledgement.
        withBilling(() -> billing.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(),
            r -> call.resolve()), call);
    }
}
