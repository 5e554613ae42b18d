/* Stand-in for Firebase Auth (not served): an enrolled second factor. */
package com.google.firebase.auth;

public abstract class MultiFactorInfo {
    public abstract String uid();

    public abstract String displayName();

    public abstract long enrollmentTimestamp();

    public abstract String factorId();
}
