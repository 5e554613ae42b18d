/* Stand-in for Firebase Auth (not served): an email credential, with a password or a sign-in link. */
package com.google.firebase.auth;

public class EmailAuthCredential extends AuthCredential {
    public final String email;
    public final String password;
    public final String link;

    public EmailAuthCredential(String email, String password, String link, String tenantId, boolean reauthenticate) {
        super("password", link != null ? "emailLink" : "password");
        this.email = email;
        this.password = password;
        this.link = link;
    }
}
