/*
 * Drives the MitrAccount plugin against the BillingClient of this build, which keeps purchases in
 * one static list for the whole process. That lets a test look up a bought purchase afterwards
 * through a fresh client. The tests cover the sign-in URL, the plan list, buying, restoring and
 * acknowledging.
 */
package xyz.lorvevel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import org.json.JSONArray;
import org.junit.Test;

import java.lang.reflect.Field;

public class MitrAccountPluginTest extends AppTest {

    private Answer account(String method, Object... args) {
        return send("MitrAccount", method, args).await();
    }

    /** The store's record of a purchase. */
    private Purchase purchase(String token) {
        // The array lets the lambda hand back its match. queryPurchasesAsync here calls the
        // listener before returning, so found[0] is set, or still null, by the return.
        Purchase[] found = new Purchase[1];
        BillingClient.newBuilder(activity).build().queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
            (r, list) -> list.stream().filter(p -> p.getPurchaseToken().equals(token)).forEach(p -> found[0] = p));
        return found[0];
    }

    @Test
    public void openSignInOpensTheBrowser() {
        launch();
        account("openSignIn");
        // Without a next argument the plugin uses /studio, percent-encoded into the query.
        assertEquals("https://clipstudio.example/api/auth/google?app=1&next=%2Fstudio",
            shadowOf(activity).getNextStartedActivity().getDataString());
        account("openSignIn", "next", "/clips?id=4");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("next=%2Fclips%3Fid%3D4"));
    }

    @Test
    public void productsListsThePlans() throws Exception {
        launch();
        JSONArray plans = account("products").data.getJSONArray("plans");
        assertEquals(3, plans.length());
        assertEquals("{\"basePlanId\":\"monthly\",\"offerId\":\"first-month-free\",\"price\":\"$4.99\",\"period\":\"P1M\"}",
            plans.getString(1));   // an offer shows its price after the offer
        assertEquals("P1Y", plans.getJSONObject(2).getString("period"));
    }

    @Test
    public void buyLeavesAnUnpaidPurchasePending() {
        launch();
        Answer bought = account("buy", "accountId", "u-7");
        assertTrue(bought.data.getBool("pending"));
        assertEquals(Purchase.PurchaseState.PENDING, purchase(bought.data.getString("purchaseToken")).getPurchaseState());
        assertEquals("Plan not found: weekly", account("buy", "basePlanId", "weekly").error);
    }

    @Test
    public void restoreListsPurchasedSubscriptionsOnly() throws Exception {
        launch();
        String token = account("buy", "basePlanId", "yearly").data.getString("purchaseToken");
        // A purchase that is still pending is left out of restore.
        assertFalse(account("restore").data.toString().contains(token));
        // Purchase offers no setter for its state, so the private field is written by reflection.
        Field state = Purchase.class.getDeclaredField("state");   // Play settles the payment
        state.setAccessible(true);
        state.setInt(purchase(token), Purchase.PurchaseState.PURCHASED);
        assertTrue(account("restore").data.getJSONArray("tokens").toString().contains(token));
    }

    @Test
    public void acknowledgeAcknowledgesThePurchase() {
        launch();
        // A buy without arguments uses the default plan. Acknowledging its token answers without
        // an error and sets the purchase's acknowledged flag.
        String token = account("buy").data.getString("purchaseToken");
        assertNull(account("acknowledge", "purchaseToken", token).error);
        assertTrue(purchase(token).isAcknowledged());
    }
}
