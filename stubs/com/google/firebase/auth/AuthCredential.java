/* Stand-in for Firebase Auth (not served): a credential, by provider and sign-in method. */
package com.google.firebase.auth;

public abstract class AuthCredential {
    private final String provider;
    private final String signInMethod;

    protected AuthCredential(String provider, String signInMethod) {
        this.provider = provider;
        this.signInMethod = signInMethod;
    }

    public String providerId() {
        return provider;
    }

    public String signInMethod() {
        return signInMethod;
    }
}
