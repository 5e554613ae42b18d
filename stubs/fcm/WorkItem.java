/* Stand-in for firebase-messaging internals (package-private there): a bound-service request and its completion. */
package fcm;

import com.google.android.gms.tasks.TaskCompletionSource;

public class WorkItem {
    public final TaskCompletionSource<Void> completion = new TaskCompletionSource<>();
}
