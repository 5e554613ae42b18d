/* Stand-in for the webview_flutter Android plugin's API for other plugins: a WebView by its Dart identifier. */
package io.flutter.plugins.webviewflutter;

import android.webkit.WebView;

import io.flutter.embedding.engine.FlutterEngine;

public class WebViewFlutterAndroidExternalApi {
    public static WebView getWebView(FlutterEngine engine, long identifier) {
        WebViewFlutterPlugin plugin = (WebViewFlutterPlugin) engine.getPlugins().get(WebViewFlutterPlugin.class);
        if (plugin == null || plugin.getInstanceManager() == null) return null;
        Object instance = plugin.getInstanceManager().getInstance(identifier);
        return instance instanceof WebView ? (WebView) instance : null;
    }
}
