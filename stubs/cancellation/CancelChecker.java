/* Stand-in for a credentials-library cancellation check (cancellation) that no registry serves. */
package cancellation;

import android.os.CancellationSignal;

public final class CancelChecker {
    public static boolean isCancelled(CancellationSignal signal) {
        return signal != null && signal.isCanceled();
    }
}
