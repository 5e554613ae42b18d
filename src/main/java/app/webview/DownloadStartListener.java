/*
 * Turns each WebView download start into a DownloadStartTask holding this listener and every
 * download argument, and posts it through the owner's PendingRequest messenger.
 */
package app.webview;

import android.webkit.DownloadListener;

public final class DownloadStartListener implements DownloadListener {
    public DownloadStartListener(ClientChannelHolder channelHolder) {
        this.owner = channelHolder;
    }

    public final ClientChannelHolder owner;

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        this.owner.messenger.post(new DownloadStartTask(this, url, userAgent, contentDisposition, mimetype, contentLength));
    }
}
