/* Stand-in for Firebase Auth (not served): a generic OAuth credential. */
package com.google.firebase.auth;

public class OAuthCredential extends AuthCredential {
    public final String idToken;
    public final String accessToken;
    public final String rawNonce;

    /**
     * Drops secret, pendingToken and tokenSecret; Firebase's credential returns a secret.
     */
    public OAuthCredential(String providerId, String idToken, String accessToken, String secret,
            String pendingToken, String tokenSecret, String rawNonce) {
        super(providerId, "oauth");
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.rawNonce = rawNonce;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
