package app.webview

import android.webkit.WebView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi

/** Finds the webview_flutter WebView that the Dart side knows by [identifier]. */
object WebViewLookup {
    fun findWebView(binding: FlutterPlugin.FlutterPluginBinding, identifier: Long): WebView? =
        WebViewFlutterAndroidExternalApi.getWebView(binding.flutterEngine, identifier)
}
