/* Stand-in for Firebase Auth (not served): proof of a second factor. */
package com.google.firebase.auth;

public abstract class MultiFactorAssertion {
}
