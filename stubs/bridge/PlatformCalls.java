/* Stand-in for the google_sign_in Flutter plugin (not served): completes a callback with an error. */
package bridge;

import callbacks.AuthorizationCallback;
import errors.BridgeError;

public final class PlatformCalls {
    private PlatformCalls() {}

    public static void completeWithError(AuthorizationCallback callback, BridgeError error) {
        callback.onResult(error);
    }
}
