package app.input

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import app.whiteboard.WhiteboardHtmlHost
import json.JsonValues
import org.json.JSONObject

/**
 * NativeStateInput: what the input-origin script, in its own JavaScript world, reports of the
 * user's input into the page's state (`{type, ...}` objects). Dart gets it as an interaction.
 */
class StateInputListener(val listenerId: String, val kind: Int, val host: WhiteboardHtmlHost) : WebViewCompat.WebMessageListener {
    override fun onPostMessage(view: WebView, message: WebMessageCompat, sourceOrigin: Uri, isMainFrame: Boolean, replyProxy: JavaScriptReplyProxy) {
        if (view !== host.webView || !host.presented) return
        val value = runCatching { JsonValues.unwrap(JSONObject(message.data ?: return)) }.getOrNull() ?: return
        host.sendToHost("interaction", mapOf("value" to value))
    }
}
