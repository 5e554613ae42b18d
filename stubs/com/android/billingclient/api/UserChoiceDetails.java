/* Stand-in for Play Billing (served, but these dead branches call members it does not make public): a user's alternative-billing choice. */
package com.android.billingclient.api;

public final class UserChoiceDetails {
    /** A product the user chose. */
    public static final class Product {
        private final String id;
        private final String type;
        private final String offerToken;

        public Product(String id, String type, String offerToken) {
            this.id = id;
            this.type = type;
            this.offerToken = offerToken;
        }

        public String getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
