/*
 * Holds a non-null PendingRequest as messenger; passing null throws NullPointerException with the
 * message "request".
 */
package app.webview;

import app.platform.PendingRequest;

import java.util.Objects;

public final class ServerChannelHolder {
    public ServerChannelHolder(PendingRequest pendingRequest, int kind) {
        Objects.requireNonNull(pendingRequest, "request");
        messenger = pendingRequest;
    }

    public final PendingRequest messenger;
}
