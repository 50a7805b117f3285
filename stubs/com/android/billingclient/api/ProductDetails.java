// Stand-in for Google Play Billing: only what MitrAccountPlugin calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class ProductDetails {
    final String id, type;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(String id, String type, List<SubscriptionOfferDetails> offers) {
        this.id = id;
        this.type = type;
        this.offers = offers;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    public static class SubscriptionOfferDetails {
        private final String basePlanId, offerId;
        private final PricingPhases phases = new PricingPhases();

        /** Each phase as "price period". */
        SubscriptionOfferDetails(String basePlanId, String offerId, String... phases) {
            this.basePlanId = basePlanId;
            this.offerId = offerId;
            for (String p : phases) this.phases.list.add(new PricingPhase(p.split(" ")));
        }

        public String getBasePlanId() { return basePlanId; }
        public String getOfferId() { return offerId; }
        /**
         * Built from the plan and offer ids here, while Play Billing hands out opaque offer
         * tokens.
         */
        public String getOfferToken() { return offerId == null ? basePlanId : basePlanId + "/" + offerId; }
        public PricingPhases getPricingPhases() { return phases; }
    }

    public static class PricingPhases {
        private final List<PricingPhase> list = new ArrayList<>();
        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static class PricingPhase {
        private final String[] pricePeriod;
        PricingPhase(String[] pricePeriod) { this.pricePeriod = pricePeriod; }
        public String getFormattedPrice() { return pricePeriod[0]; }
        public String getBillingPeriod() { return pricePeriod[1]; }
    }
}
