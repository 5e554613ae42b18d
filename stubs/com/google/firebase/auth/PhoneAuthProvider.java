/* Stand-in for Firebase Auth (not served): builds phone credentials. */
package com.google.firebase.auth;

public final class PhoneAuthProvider {
    private PhoneAuthProvider() {}

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }
}
