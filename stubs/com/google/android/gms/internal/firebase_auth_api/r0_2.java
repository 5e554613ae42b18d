/* Stand-in for Play Billing (internals no public API gives): a product-query builder (kind 5) or account identifiers (kind 4): fields b and c. */
package com.google.android.gms.internal.firebase_auth_api;

public class r0_2 {
    public final int kind;
    public String b;
    public String c;

    public r0_2(int kind) {
        this.kind = kind;
    }

    public r0_2(String b, String c, int kind) {
        this.b = b;
        this.c = c;
        this.kind = kind;
    }
}
