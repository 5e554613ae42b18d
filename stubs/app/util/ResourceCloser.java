/* Stand-in (compile only): the Health Connect client's log helper. */
package app.util;

import android.util.Log;

public final class ResourceCloser {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
