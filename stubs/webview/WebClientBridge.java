/* Stand-in for the webview Flutter plugin's WebViewClient proxy (outside code no registry serves): its API with the messenger and instance registry. Only an unreached branch of tasks.TaskRunner uses it. */
package webview;

import io.flutter.plugin.common.BinaryMessenger;

public class WebClientBridge {
    public Api api;

    public static class Api {
        public Messenger messenger;
    }

    public static class Messenger {
        public Object instances;
        public BinaryMessenger channelMessenger;

        public Object codec() {
            return null;
        }
    }
}
