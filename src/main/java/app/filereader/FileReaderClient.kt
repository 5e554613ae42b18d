/*
 * Serves every resource the reader WebView loads from app memory, the cached file or bundled
 * assets under one fixed https origin, and refuses navigation and anything outside that origin.
 * Each request passes a URL check in shouldInterceptRequest, then its path selects the metadata
 * bytes, the source file stream, a fixed runtime asset or an allow-listed asset. Any rejection or
 * failure becomes the owner's empty 403 response. Main-frame errors and renderer loss are reported
 * to the owning FileReaderView, and renderer loss also disposes it.
 */
package app.filereader

import android.content.Context
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import io.flutter.embedding.engine.plugins.FlutterPlugin
import java.io.ByteArrayInputStream
import java.io.File

internal class FileReaderClient(
  private val owner: FileReaderView,
  private val file: File,
  private val metaBytes: ByteArray,
  private val format: String,
  private val container: FlutterPlugin.FlutterPluginBinding,
  private val context: Context,
  private val allowedPaths: Set<String>,
) : WebViewClient() {
  /**
   * Returning true cancels every navigation the page starts, so links and redirects never leave
   * the loaded document.
   */
  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true

  override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
    // Failed subresources are ignored, and only a main-frame failure changes the view's state.
    if (request.isForMainFrame) owner.setState("error:navigation")
  }

  override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
    owner.setState("error:process")
    owner.dispose()
    // True tells WebView the loss was handled, so the app process is not killed with the renderer.
    return true
  }

  override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse {
    val uri = request.url
    // Only the exact origin with the default port and no query passes. For example, an explicit
    // ":443" gives port 443 and is blocked.
    if (
      owner.disposed ||
      uri.scheme != "https" ||
      uri.host != "whiteboard-reader.invalid" ||
      uri.port != -1 ||
      uri.query != null
    ) {
      return FileReaderView.blockedResponse(owner)
    }
    // Any exception, such as a missing asset or an unreadable file, ends in the same 403.
    return try {
      when (uri.path) {
        "/meta.json" ->
          WebResourceResponse("application/json", "UTF-8", ByteArrayInputStream(metaBytes))
        "/source" ->
          WebResourceResponse("application/octet-stream", null, file.inputStream())
        "/runtime/index.html", "/runtime/viewer.js", "/runtime/pptx.worker.js" -> {
          // For pdf, a viewer.js request is answered from viewer-android.js, and otherwise the
          // file name is the last path segment.
          val candidate = if (uri.path == "/runtime/viewer.js" && format == "pdf") "viewer-android.js" else uri.lastPathSegment
          val assetPath = container.flutterAssets.getAssetFilePathByName("assets/file_reader/$candidate")
          WebResourceResponse(
            when {
              uri.path!!.endsWith(".html") -> "text/html"
              uri.path!!.endsWith(".js") -> "text/javascript"
              else -> "text/javascript"
            },
            "UTF-8",
            context.assets.open(assetPath),
          )
        }
        else -> {
	// Paths without the "/runtime/" prefix are looked up unchanged, and only names listed in
	// allowedPaths are served.
	val requested = uri.path!!.removePrefix("/runtime/")
	if (requested !in allowedPaths) return FileReaderView.blockedResponse(owner)
	val assetPath = container.flutterAssets.getAssetFilePathByName("assets/file_reader/$requested")
	WebResourceResponse(
	  when (requested.substringAfterLast('.', requested)) {
	    "wasm" -> "application/wasm"
	    "woff2" -> "font/woff2"
	    "mjs" -> "text/javascript"
	    "css" -> "text/css"
	    "js" -> "text/javascript"
	    else -> "application/octet-stream"
	  },
	  null,
	  context.assets.open(assetPath),
	)
}
      }
    } catch (_: Exception) {
      FileReaderView.blockedResponse(owner)
    }
  }
}
