/* Stand-in for Firebase Auth (not served): an action code's new and previous email. */
package com.google.firebase.auth;

public interface ActionCodeEmailInfo extends ActionCodeInfo {
    String getPreviousEmail();
}
