/* Stand-in for Firebase Auth (not served): an internal backend request on behalf of a user. */
package com.google.android.gms.internal.firebase_auth_api;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseUser;

public class m0_2 {
    public FirebaseApp app;
    public Object e;
    public FirebaseUser d;

    public void b(FirebaseApp app) {
        this.app = app;
    }
}
