/*
 * Stand-in for the webview_flutter Android plugin: keeps the WebViews that the Dart side created,
 * by their Dart identifier, as the plugin's instance manager does. Dart creates one through the
 * plugin's pigeon channel WebView.pigeon_defaultConstructor, with the message [identifier], and shows
 * it as the platform view plugins.flutter.io/webview whose creation parameter is that identifier.
 */
package io.flutter.plugins.webviewflutter;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class WebViewFlutterPlugin implements FlutterPlugin {
    private InstanceManager instanceManager;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        instanceManager = new InstanceManager();
        new BasicMessageChannel<Object>(binding.getBinaryMessenger(), "dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_defaultConstructor")
            .setMessageHandler((message, reply) -> {
                long identifier = ((Number) ((List<?>) message).get(0)).longValue();
                instanceManager.addDartCreatedInstance(new WebView(binding.getApplicationContext()), identifier);
                reply.reply(Collections.singletonList(null));
            });
        binding.getPlatformViewRegistry().registerViewFactory("plugins.flutter.io/webview", new PlatformViewFactory() {
            @Override
            public PlatformView create(Context context, int viewId, Object args) {
                View view = (View) instanceManager.getInstance(((Number) args).longValue());
                return new PlatformView() {
                    @Override
                    public View getView() {
                        return view;
                    }

                    @Override
                    public void dispose() {
                    }
                };
            }
        });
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
