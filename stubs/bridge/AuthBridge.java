/* Stand-in for the firebase_auth Flutter plugin's host object (outside code no registry serves): the signed-in user it tracks. Only an unreached branch of tasks.TaskRunner uses it. */
package bridge;

import com.google.firebase.auth.FirebaseUser;

public class AuthBridge {
    public FirebaseUser currentUser;
}
