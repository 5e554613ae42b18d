/* Stand-in for Firebase Auth (not served): a facebook.com credential. */
package com.google.firebase.auth;

public class FacebookAuthCredential extends AuthCredential {
    public final String accessToken;

    public FacebookAuthCredential(String accessToken) {
        super("facebook.com", "facebook.com");
        this.accessToken = accessToken;
    }
}
