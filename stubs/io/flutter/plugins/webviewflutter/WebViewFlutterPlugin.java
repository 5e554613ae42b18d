/*
 * Stand-in for the webview_flutter Android plugin: keeps the WebViews that the Dart side created,
 * by their Dart identifier, as the plugin's instance manager does.
 */
package io.flutter.plugins.webviewflutter;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class WebViewFlutterPlugin implements FlutterPlugin {
    private InstanceManager instanceManager;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        instanceManager = new InstanceManager();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        instanceManager = null;
    }

    public InstanceManager getInstanceManager() {
        return instanceManager;
    }

    public static class InstanceManager {
        private final Map<Long, Object> instances = new HashMap<>();

        /** What the plugin does when Dart creates a WebView under an identifier. */
        public void addDartCreatedInstance(Object instance, long identifier) {
            instances.put(identifier, instance);
        }

        public Object getInstance(long identifier) {
            return instances.get(identifier);
        }
    }
}
