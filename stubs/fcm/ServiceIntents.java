/* Stand-in for firebase-messaging internals (package-private there): releases the wake lock held for a delivered intent. */
package fcm;

import android.content.Intent;

public final class ServiceIntents {
    private ServiceIntents() {}

    public static void release(Intent intent) {}
}
