/* Stand-in for Firebase Auth (not served): proof of a TOTP factor. */
package com.google.firebase.auth;

public class TotpMultiFactorAssertion extends MultiFactorAssertion {
}
