/* Stand-in for Firebase Auth (not served): a phone credential: verification id and SMS code. */
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {
    public final String verificationId;
    public final String smsCode;

    public PhoneAuthCredential(String verificationId, String smsCode) {
        super("phone", "phone");
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
