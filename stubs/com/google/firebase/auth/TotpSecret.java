/* Stand-in for Firebase Auth (not served): a TOTP secret being enrolled. */
package com.google.firebase.auth;

public class TotpSecret {
    public String secretKey;
    public int codeInterval;
    public int codeLength;
    public String algorithm;
    public long deadline;
}
