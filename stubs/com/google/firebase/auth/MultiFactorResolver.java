/* Stand-in for Firebase Auth (not served): resolves a sign-in that needs a second factor. */
package com.google.firebase.auth;

public class MultiFactorResolver {
    public String appName;
    public MultiFactorSession session;
    public FirebaseUser user;
}
