/*
 * Acts as a callback that receives an environment map and an optional locality. It marks the map
 * ready and clears the host's pending cleanup. It then sends an "environment" message only if the
 * host still holds the captured web view, token, instance and session.
 */
package app.whiteboard

import android.webkit.WebView
import app.media.MediaHelper
import kotlin.jvm.internal.Ref

class EnvironmentReporter(
    val mapReady: Ref.BooleanRef,
    val host: WhiteboardHtmlHost,
    val webView: WebView,
    val token: String,
    val instanceId: String,
    val sessionId: String?,
    val requestId: String,
) : (Map<String, Any?>, String?) -> Unit {
    override fun invoke(value: Map<String, Any?>, locality: String?) {
        // Both effects happen before the staleness check, so they apply even when nothing is sent.
        mapReady.element = true
        host.pendingCleanup = null
        // Forward the environment only while the host still presents this same
        // interactive map with its overlay attached.
        if (host.webView !== webView || host.token != token || host.instanceId != instanceId ||
            !host.presented || !host.interactive || host.overlay?.isAttachedToWindow != true ||
            host.contextId != sessionId || MediaHelper.currentContextId() != sessionId) return
        val environment = mapOf("requestId" to requestId, "context" to value) +
            if (locality == null) emptyMap() else mapOf("locality" to locality)
        host.sendToHost("environment", mapOf("value" to environment))
    }
}
