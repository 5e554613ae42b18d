/* Stand-in for a library log helper (logging) that no registry serves. Only an unreached branch of tasks.TaskRunner uses it. */
package logging;

import android.util.Log;

public final class LogHelper {
    public static void report(String prefix, String message, String tag) {
        Log.w(tag, prefix + message);
    }
}
