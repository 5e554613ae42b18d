/*
 * Exposes the whiteboard/android_webview channel to Flutter with attach and detach calls. attach
 * validates an http or https origin, finds the WebView by its identifier, and registers the
 * WhiteboardHost and WhiteboardEditMenuV2 listeners, limited to the canonical origin. webView,
 * origin and instance record this single current attachment. detach and releaseWebView remove the
 * listeners and clear that state. Detaching from the engine also tears down the WhiteboardHtmlHost
 * created when the plugin attached to the engine.
 */
package app.whiteboard

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import messaging.BridgeMessageListener
import app.connectivity.SessionUtil
import app.webview.WebViewLookup

/**
 * Registers the WhiteboardHost and WhiteboardEditMenuV2 message bridges on a WebView
 * looked up by its Flutter identifier, limited to the origin passed to "attach".
 */
internal class WhiteboardWebViewPlugin : FlutterPlugin, MethodCallHandler {
    lateinit var channel: MethodChannel
    /**
     * Assigned in onAttachedToEngine before the channel handler is installed, so attach can always
     * use it to look up WebViews.
     */
    lateinit var binding: FlutterPlugin.FlutterPluginBinding
    var webView: WebView? = null
    var origin: String? = null
    /**
     * Token of the caller that owns the current attachment; detach acts only when it matches.
     */
    var instance: String? = null
    var viewFactory: WhiteboardHtmlHost? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.binding = binding
        channel = MethodChannel(binding.binaryMessenger, "whiteboard/android_webview")
        channel.setMethodCallHandler(this)
        viewFactory = WhiteboardHtmlHost(binding)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        releaseWebView()
        viewFactory?.teardown()
        // Channel handlers are cleared after teardown so no further calls reach the released host.
        viewFactory?.hostChannel?.setMethodCallHandler(null)
        viewFactory?.htmlChannel?.setMethodCallHandler(null)
        viewFactory = null
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "attach" -> {
                val identifier = call.argument<Number>("webViewIdentifier")?.toLong()
                val requestedInstance = call.argument<String>("instance")
                val requestedOrigin = call.argument<String>("origin")
                val parsed = requestedOrigin?.let { Uri.parse(it) }
                // Bad input gets false rather than an error. That covers a missing identifier, a
                // null or empty instance, a scheme other than https or http, no host, or user info
                // in the origin, such as one written with user@ before the host.
                if (identifier == null || requestedInstance.isNullOrEmpty() || parsed == null || parsed.scheme !in listOf("https", "http") || parsed.host.isNullOrEmpty() || parsed.userInfo?.isNotEmpty() == true) {
                    result.success(false); return
                }
                // Unsupported WebView builds get a distinct error code, so the caller can tell
                // them apart from bad input.
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                    result.error("android_webview_unsupported", null, null)
                    return
                }
                val view = WebViewLookup.findWebView(binding, identifier)
                if (view == null) {
                    result.success(false); return
                }
                val canonicalOrigin = SessionUtil.toOriginString(parsed)
                // Reattaching the same view with the same origin only takes over the instance
                // token, which avoids registering the same listeners twice.
                if (view === webView && canonicalOrigin == origin) {
                    instance = requestedInstance
                    result.success(true); return
                }
                // Any previous view loses its listeners before the new one is registered, so at
                // most one WebView is bridged at a time.
                releaseWebView()
                webView = view
                instance = requestedInstance
                origin = canonicalOrigin
                listOf("WhiteboardHost", "WhiteboardEditMenuV2").forEach { name ->
                    WebViewCompat.addWebMessageListener(view, name, setOf(canonicalOrigin), BridgeMessageListener(name, 18, this))
                }
                result.success(true)
            }
            "detach" -> {
                // A detach from a stale instance leaves the current attachment alone but still
                // reports success.
                if (call.argument<String>("instance") == instance) releaseWebView()
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    fun releaseWebView() {
        webView?.let { view ->
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                WebViewCompat.removeWebMessageListener(view, "WhiteboardHost")
                WebViewCompat.removeWebMessageListener(view, "WhiteboardEditMenuV2")
            }
        }
        webView = null
        origin = null
        instance = null
    }
}
