/*
 * Keeps a PendingRequest that must be non-null; otherwise the constructor throws
 * NullPointerException with the message "request".
 */
package app.webview;

import app.platform.PendingRequest;

import java.util.Objects;

public final class ChannelHolder {
    public ChannelHolder(PendingRequest pendingRequest, int kind) {
        Objects.requireNonNull(pendingRequest, "request");
        this.request = pendingRequest;
    }

    public final PendingRequest request;
}
