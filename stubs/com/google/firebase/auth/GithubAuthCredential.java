/* Stand-in for Firebase Auth (not served): a github.com credential. */
package com.google.firebase.auth;

public class GithubAuthCredential extends AuthCredential {
    public final String token;

    public GithubAuthCredential(String token) {
        super("github.com", "github.com");
        this.token = token;
    }
}
