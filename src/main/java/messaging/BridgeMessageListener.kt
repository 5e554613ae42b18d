package messaging

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import app.whiteboard.WhiteboardWebViewPlugin

/**
 * The JavaScript object [name] (WhiteboardHost or WhiteboardEditMenuV2) of the attached WebView:
 * each text message of its main frame goes to Dart as `message {instance, name, message}`.
 */
internal class BridgeMessageListener(val name: String, val kind: Int, val plugin: WhiteboardWebViewPlugin) : WebViewCompat.WebMessageListener {
    override fun onPostMessage(view: WebView, message: WebMessageCompat, sourceOrigin: Uri, isMainFrame: Boolean, replyProxy: JavaScriptReplyProxy) {
        val data = message.data ?: return
        if (view !== plugin.webView || !isMainFrame) return
        plugin.channel.invokeMethod("message", mapOf("instance" to plugin.instance, "name" to name, "message" to data))
    }
}
