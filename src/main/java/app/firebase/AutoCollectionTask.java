package app.firebase;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;

/**
 * Applies one setting to the named app on the calling thread. Every Exception is passed to the
 * completion source, so a waiter sees the failure instead of the task dying silently.
 */
public final class AutoCollectionTask implements Runnable {
    public final int type;
    public final String appName;
    public final Boolean enabled;
    public final TaskCompletionSource completionSource;

    public AutoCollectionTask(String str, Boolean bool, TaskCompletionSource taskCompletionSource, int i) {
        this.type = i;
        this.appName = str;
        this.enabled = bool;
        this.completionSource = taskCompletionSource;
    }

    @Override
    public final void run() {
        int i = this.type;
        TaskCompletionSource taskCompletionSource = this.completionSource;
        Boolean bool = this.enabled;
        String str = this.appName;
        switch (i) {
            case 0: {
                HashMap hashMap = FirebasePlugin.cache;
                try {
                    // A null enabled throws here, and that exception is reported through the
                    // completion source.
                    FirebaseApp.getInstance(str).setAutomaticResourceManagementEnabled(bool.booleanValue());
                    taskCompletionSource.setResult(null);
                    return;
                } catch (Exception e) {
                    taskCompletionSource.setException(e);
                    return;
                }
            }
            default: {
                HashMap hashMap = FirebasePlugin.cache;
                try {
                    FirebaseApp.getInstance(str).setDataCollectionDefaultEnabled(bool);
                    taskCompletionSource.setResult(null);
                    return;
                } catch (Exception e) {
                    taskCompletionSource.setException(e);
                    return;
                }
            }
        }
    }
}
