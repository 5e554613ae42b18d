/*
 * Wraps a non-null PendingRequest as the messenger that DownloadStartListener posts download tasks
 * to; null throws NullPointerException.
 */
package app.webview;

import app.platform.PendingRequest;

import java.util.Objects;

public final class ClientChannelHolder {
    public ClientChannelHolder(PendingRequest pendingRequest, int kind) {
        Objects.requireNonNull(pendingRequest, "request");
        this.messenger = pendingRequest;
    }

    public final PendingRequest messenger;
}
