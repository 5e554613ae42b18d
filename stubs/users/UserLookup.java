/* Stand-in for the firebase_auth Flutter plugin's current-user lookup (outside code no registry serves). Only an unreached branch of tasks.TaskRunner uses it. */
package users;

import bridge.AuthBridge;
import com.google.firebase.auth.FirebaseUser;

public final class UserLookup {
    public static FirebaseUser current(AuthBridge auth) {
        return auth.currentUser;
    }
}
