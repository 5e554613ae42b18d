/* Stand-in for Firebase Auth (not served): updates the auth state when a request signs a user in. */
package authcore;

import com.google.firebase.auth.FirebaseAuth;

public class AuthStateCallback {
    public final FirebaseAuth auth;

    public AuthStateCallback(FirebaseAuth auth) {
        this.auth = auth;
    }
}
