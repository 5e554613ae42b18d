/* Stand-in for Firebase Auth (not served): a second-factor session of a pending sign-in. */
package com.google.firebase.auth;

public class MultiFactorSession {
    public String pendingCredential;
}
