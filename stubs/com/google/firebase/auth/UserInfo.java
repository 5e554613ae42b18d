/* Stand-in for Firebase Auth (not served): one provider's view of a user. */
package com.google.firebase.auth;

import android.net.Uri;

public interface UserInfo {
    String uid();

    String providerId();

    String displayName();

    String email();

    boolean isEmailVerified();

    String phoneNumber();

    Uri photoUrl();
}
