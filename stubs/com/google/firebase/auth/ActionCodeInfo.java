/* Stand-in for Firebase Auth (not served): the email an action code is for. */
package com.google.firebase.auth;

public interface ActionCodeInfo {
    String getEmail();
}
