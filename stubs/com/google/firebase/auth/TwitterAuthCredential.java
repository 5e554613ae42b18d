/* Stand-in for Firebase Auth (not served): a twitter.com credential. */
package com.google.firebase.auth;

public class TwitterAuthCredential extends AuthCredential {
    public final String token;
    public final String secret;

    public TwitterAuthCredential(String token, String secret) {
        super("twitter.com", "twitter.com");
        this.token = token;
        this.secret = secret;
    }
}
