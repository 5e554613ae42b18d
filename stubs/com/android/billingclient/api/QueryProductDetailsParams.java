/* Stand-in for Play Billing (served, but these dead branches call members it does not make public): the products of a details query. */
package com.android.billingclient.api;

import com.google.android.gms.internal.firebase_auth_api.r0_2;

public final class QueryProductDetailsParams {
    /** One product: its id (b) and type (c), taken from the builder. */
    public static final class Product {
        public final String productId;
        public final String productType;

        public Product(r0_2 builder) {
            this.productId = builder.b;
            this.productType = builder.c;
        }
    }
}
