/* Stand-in for Firebase Auth (not served): an internal check made before a phone request. */
package com.google.android.gms.internal.firebase_auth_api;

public final class s0_2 {
    private s0_2() {}

    public static void a() {}
}
