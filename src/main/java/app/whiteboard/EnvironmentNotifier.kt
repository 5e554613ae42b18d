/*
 * Forwards an environment payload to the page as a function object. Each call first checks that
 * the bridge still holds the same WebView, instance, token and media id and is presented and
 * interactive. It then compares the media id with a second source, chosen by kind, before sending.
 */
package app.whiteboard

import android.webkit.WebView

import app.media.MediaHelper

import app.connectivity.AuthorizationHandler

internal class EnvironmentNotifier(
  private val bridge: WhiteboardHtmlHost,
  private val webView: WebView,
  private val instance: String,
  private val token: String,
  private val mediaId: String?,
  private val requestId: String,
  private val kind: Int,
) : (Map<String, Any?>) -> Unit {

  // Sends the environment only while the host still shows the same page and media.
  override fun invoke(payload: Map<String, Any?>) {
    // Kind 0 reads the current media id from AuthorizationHandler's instance, and any other kind
    // asks MediaHelper. The bridge check is the same in both branches.
    when (kind) {
      0 ->
        if (bridge.webView === webView && bridge.instanceId == instance && bridge.token == token &&
          bridge.presented && bridge.interactive && bridge.contextId == mediaId
        ) {
          val currentMediaId = AuthorizationHandler.instanceRef?.get()?.contextId
          if (currentMediaId == mediaId) {
            bridge.sendToHost(
              "environment",
              mapOf("value" to payload + mapOf("requestId" to requestId, "appleDeviceConnection" to true)),
            )
          }
        }
      else ->
        if (bridge.webView === webView && bridge.instanceId == instance && bridge.token == token &&
          bridge.presented && bridge.interactive && bridge.contextId == mediaId
        ) {
          if (MediaHelper.currentContextId() == mediaId) {
            bridge.sendToHost(
              "environment",
              mapOf("value" to payload + mapOf("requestId" to requestId, "appleDeviceConnection" to true)),
            )
          }
        }
    }
  }
}
