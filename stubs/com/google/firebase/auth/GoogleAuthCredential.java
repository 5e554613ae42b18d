/* Stand-in for Firebase Auth (not served): a google.com credential. */
package com.google.firebase.auth;

public class GoogleAuthCredential extends AuthCredential {
    public final String idToken;
    public final String accessToken;

    public GoogleAuthCredential(String idToken, String accessToken) {
        super("google.com", "google.com");
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
