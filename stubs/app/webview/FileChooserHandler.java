/* Stand-in for the WebChromeClient host of the webview Flutter plugin (outside code no registry serves): the pieces the app.webview callbacks read. Nothing in this tree constructs it. */
package app.webview;

import android.util.Log;
import app.platform.PendingRequest;

public class FileChooserHandler {
    public static int state;
    public Api api;
    public Bridge bridge;

    public static class Api {
        public PendingRequest messenger;
    }

    public static class Bridge {
        public Registrar registrar;
    }

    public static class Registrar {
        public void reportError(Throwable error) {
            Log.e("FileChooserHandler", "WebView callback failed", error);
        }
    }
}
