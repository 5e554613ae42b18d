/*
 * Deletes the Firebase app registered under appName when run, and settles completionSource with a
 * null result on success or with the exception thrown.
 */
package app.tasks;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

/** Work on the Firebase app of the given name; kind 18 deletes it. */
public final class DeleteAppTask implements Runnable {
    public final int kind;
    public final String appName;
    public final TaskCompletionSource completionSource;

    public DeleteAppTask(int kind, String appName, TaskCompletionSource completionSource) {
        this.kind = kind;
        this.appName = appName;
        this.completionSource = completionSource;
    }

    @Override
    public final void run() {
        // A name with no registered app makes getInstance throw, which is caught below, so the
        // task fails instead of crashing its thread.
        try {
            FirebaseApp.getInstance(appName).delete();
            completionSource.setResult(null);
        } catch (Exception e) {
            completionSource.setException(e);
        }
    }
}
