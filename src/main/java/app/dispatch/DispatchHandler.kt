package app.dispatch

import android.net.Uri
import android.os.SystemClock
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import app.whiteboard.MapHostView
import app.whiteboard.WhiteboardHtmlHost
import json.JsonValues
import org.json.JSONObject

/**
 * NativeHTML: the outer page's messages `{handler, value}`. mapSlots goes to the page's map slots;
 * an external link goes to Dart only shortly after a tap on the page; the others go to Dart.
 */
class DispatchHandler(val kind: Int, val host: WhiteboardHtmlHost, val overlay: MapHostView, val webView: WebView) : WebViewCompat.WebMessageListener {
    override fun onPostMessage(view: WebView, message: WebMessageCompat, sourceOrigin: Uri, isMainFrame: Boolean, replyProxy: JavaScriptReplyProxy) {
        // Messages of a page that was replaced since are dropped.
        if (view !== webView || host.webView !== webView || host.overlay !== overlay || !isMainFrame) return
        val data = runCatching { JSONObject(message.data ?: return) }.getOrNull() ?: return
        val value = JsonValues.unwrap(data.opt("value"))
        when (val handler = data.optString("handler")) {
            "mapSlots" -> host.pageBridge?.updateSlots((value as? Map<*, *>)?.get("slots") as? List<*> ?: return)
            "externalLink" -> {
                val url = (value as? Map<*, *>)?.get("url") as? String ?: return
                // A tap ends a transient activation, as a browser's: it lasts 5 s and one link uses it.
                val tapped = host.lastTapTime != 0L && SystemClock.uptimeMillis() - host.lastTapTime <= 5000L
                if (!host.interactive || !tapped || Uri.parse(url).scheme !in listOf("https", "http")) return
                host.lastTapTime = 0L
                host.sendToHost("externalLink", mapOf("url" to url))
            }
            "pageInteraction" -> host.sendToHost("interaction", mapOf("value" to value))
            "pageCapacity", "pageRecovery", "pageSchedule", "pageModal", "mediaPlayback" -> host.sendToHost(handler, mapOf("value" to value))
        }
    }
}
