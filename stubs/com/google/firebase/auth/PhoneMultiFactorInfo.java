/* Stand-in for Firebase Auth (not served): an enrolled phone factor. */
package com.google.firebase.auth;

public abstract class PhoneMultiFactorInfo extends MultiFactorInfo {
    public abstract String getPhoneNumber();

    public String getDisplayName() {
        return displayName();
    }

    public long getEnrollmentTimestamp() {
        return enrollmentTimestamp();
    }

    public String getUid() {
        return uid();
    }
}
