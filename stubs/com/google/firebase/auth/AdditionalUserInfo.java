/* Stand-in for Firebase Auth (not served): what a sign-in adds about the user. */
package com.google.firebase.auth;

import java.util.Map;

public interface AdditionalUserInfo {
    boolean isNewUser();

    Map<String, Object> getProfile();

    String getProviderId();
}
