/* Stand-in for the webview Flutter plugin's download callback to Dart (outside code no registry serves). The plugin's message to Dart is not part of this tree, so running it only keeps the request. */
package app.webview;

public final class DownloadStartTask implements Runnable {
    public final DownloadStartListener listener;
    public final String url, userAgent, contentDisposition, mimetype;
    public final long contentLength;

    public DownloadStartTask(DownloadStartListener listener, String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        this.listener = listener;
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimetype = mimetype;
        this.contentLength = contentLength;
    }

    @Override
    public void run() {
    }
}
