/* Stand-in for Firebase Auth (not served): a playgames.google.com credential. */
package com.google.firebase.auth;

public class PlayGamesAuthCredential extends AuthCredential {
    public final String serverAuthCode;

    public PlayGamesAuthCredential(String serverAuthCode) {
        super("playgames.google.com", "playgames.google.com");
        this.serverAuthCode = serverAuthCode;
    }
}
