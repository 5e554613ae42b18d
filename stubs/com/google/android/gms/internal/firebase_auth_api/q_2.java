/* Stand-in for Firebase Auth (not served): the internal request that finishes a second-factor sign-in. */
package com.google.android.gms.internal.firebase_auth_api;

import com.google.firebase.auth.MultiFactorAssertion;

public class q_2 extends m0_2 {
    public final MultiFactorAssertion assertion;
    public final String pendingCredential;
    public final String tenantId;

    public q_2(MultiFactorAssertion assertion, String pendingCredential, String tenantId) {
        this.assertion = assertion;
        this.pendingCredential = pendingCredential;
        this.tenantId = tenantId;
    }
}
