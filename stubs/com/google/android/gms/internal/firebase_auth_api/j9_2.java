/* Stand-in for Play Billing (internals no public API gives): the user's alternative-billing choice: its JSON (b) and products (c). */
package com.google.android.gms.internal.firebase_auth_api;

public class j9_2 {
    public Object b;
    public Object c;
}
