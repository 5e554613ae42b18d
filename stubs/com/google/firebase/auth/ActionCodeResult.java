/* Stand-in for Firebase Auth (not served): the outcome of checking an action code. */
package com.google.firebase.auth;

public interface ActionCodeResult {
    int getOperation();

    ActionCodeInfo getInfo();
}
