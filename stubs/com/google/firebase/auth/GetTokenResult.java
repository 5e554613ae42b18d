/* Stand-in for Firebase Auth (not served): an ID token with its claims. */
package com.google.firebase.auth;

import java.util.Map;

public final class GetTokenResult {
    private final String token;
    private final Map<String, Object> claims;

    public GetTokenResult(String token, Map<String, Object> claims) {
        this.token = token;
        this.claims = claims;
    }

    public String getToken() {
        return token;
    }

    public Map<String, Object> getClaims() {
        return claims;
    }
}
