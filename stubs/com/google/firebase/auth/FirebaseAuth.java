/* Stand-in for Firebase Auth (not served): an app's auth instance. Sign-in is not rebuilt: every request fails. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {
    /** Sends auth requests to the backend. */
    public interface Client {
        Task<Object> execute(Object request);
    }

    public final FirebaseApp a;
    public final Client e;
    public String k;

    private FirebaseAuth(FirebaseApp app) {
        this.a = app;
        this.e = request -> Tasks.forException(new FirebaseException("Firebase Auth is not available in this app."));
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        return new FirebaseAuth(app);
    }
}
