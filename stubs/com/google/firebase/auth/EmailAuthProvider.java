/* Stand-in for Firebase Auth (not served): builds email-link credentials. */
package com.google.firebase.auth;

public final class EmailAuthProvider {
    private EmailAuthProvider() {}

    public static AuthCredential getCredentialWithLink(String email, String emailLink) {
        return new EmailAuthCredential(email, null, emailLink, null, false);
    }
}
