/*
 * Flutter platform view that shows one cached file in a WebView, which talks to Dart over a
 * channel tied to its view id. Init validates the creation args and the WebView features, builds
 * the metadata JSON and the pdf asset allow-list, and configures the settings. It then injects a
 * message shim, installs FileReaderClient and loads the runtime page. State changes go to Dart
 * through setState. Dispose runs once, after which both state updates and resource requests are
 * refused.
 */
package app.filereader

import android.content.Context
import android.view.View
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.ByteArrayInputStream
import java.io.File
import org.json.JSONObject

/** Flutter platform view that shows a cached source file in a locked-down WebView. */
internal class FileReaderView(
  context: Context,
  id: Int,
  args: Any?,
  binding: FlutterPlugin.FlutterPluginBinding,
  private val onDispose: (FileReaderView) -> Unit,
) : PlatformView {
  val webView = WebView(context)
  /**
   * Including the view id keeps each instance on its own Dart channel.
   */
  private val channel = MethodChannel(binding.binaryMessenger, "whiteboard/file_reader/$id")
  private val baseUrl = "https://whiteboard-reader.invalid"
  /**
   * Volatile because shouldInterceptRequest reads it on a WebView background thread.
   */
  @Volatile var disposed = false
    private set
  /**
   * Holds "loading", "ready" or an "error:" string, and ready is true only for "ready".
   */
  var state = "loading"
    private set
  var ready = false
    private set

  init {
    channel.setMethodCallHandler(FileReaderBridge(this))
    val map = args as? Map<*, *>
    val file = (map?.get("path") as? String)?.let { permittedSourceFile(context.cacheDir, it) }
    val name = map?.get("name") as? String
    val format = map?.get("format") as? String
    // A missing or invalid argument reports an error and loads nothing.
    if (file == null || format == null || format !in permittedFormats || name == null) {
      setState("error:source_boundary")
    } else if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
      !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    ) {
      setState("error:feature")
    } else {
    // Any value other than exactly "zh-CN" falls back to "en".
    val locale = if (map?.get("locale") == "zh-CN") "zh-CN" else "en"
    val payload = mapOf("filename" to name, "format" to format, "locale" to locale,
      "copyLabel" to if (locale == "zh-CN") "复制" else "Copy")
    val metaBytes = JSONObject(payload as Map<*, *>).toString().toByteArray(Charsets.UTF_8)
    // For pdf, the allowed extra asset names are the top-level keys of pdf-manifest.json, and
    // other formats get an empty set.
    val allowedPaths =
      if (format == "pdf") {
        val manifest = context.assets.open(binding.flutterAssets.getAssetFilePathByName("assets/file_reader/pdf-manifest.json"))
          .bufferedReader().use { it.readText() }
        JSONObject(manifest).keys().asSequence().toSet()
      } else emptySet()
    webView.settings.apply {
      javaScriptEnabled = true
      // With file and content access off, the page can reach only what FileReaderClient serves.
      allowFileAccess = false
      allowContentAccess = false
      domStorageEnabled = false
      mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      setDisabledActionModeMenuItems(WebSettings.MENU_ITEM_SHARE or WebSettings.MENU_ITEM_WEB_SEARCH or WebSettings.MENU_ITEM_PROCESS_TEXT)
    }
    // Gives page code a window.webkit.messageHandlers.FileReader.postMessage that sends JSON
    // strings to NativeFileReader, and it is injected only for baseUrl.
    val script = WebViewCompat.addDocumentStartJavaScript(
      webView,
      "window.webkit={messageHandlers:{FileReader:{postMessage:value=>NativeFileReader.postMessage(JSON.stringify(value))}}};",
      setOf(baseUrl),
    )
    WebViewCompat.addWebMessageListener(webView, "NativeFileReader", setOf(baseUrl), FileReaderBridge(this))
    webView.webViewClient = FileReaderClient(this, file, metaBytes, format, binding, context, allowedPaths)
    // This request and all later ones are answered by FileReaderClient's interception.
    webView.loadUrl("$baseUrl/runtime/index.html")
    }
  }

  override fun getView(): View = webView

  override fun dispose() {
    // Clears the channel handler before the WebView is destroyed, and calls onDispose last.
    if (disposed) return
    disposed = true; ready = false; channel.setMethodCallHandler(null)
    webView.stopLoading(); webView.removeAllViews(); webView.destroy(); onDispose(this)
  }

  fun setState(value: String) {
    // Does nothing after disposal, so the channel is never used once it is closed.
    if (disposed) return
    state = value; ready = value == "ready"; channel.invokeMethod("state", value, null)
  }

  /** Accepts only a readable, non-empty file named "source" of at most 50 MiB inside a "whiteboard-reader-*" folder of the cache dir. */
  private fun permittedSourceFile(cacheDir: File, path: String): File? = runCatching {
    // Canonicalizing resolves ".." and symlinks, so the checks apply to the real location, and the
    // grandparent test keeps the folder exactly one level under the cache dir. Any I/O error
    // yields null.
    val canonical = File(path).canonicalFile
    val parent = canonical.parentFile
    canonical.takeIf {
      canonical.name == "source" &&
        parent != null &&
        parent.name.startsWith("whiteboard-reader-") &&
        canonical.parentFile?.parentFile == cacheDir.canonicalFile &&
        canonical.isFile &&
        canonical.canRead() &&
        canonical.length() in 1L..52_428_800L
    }
  }.getOrNull()

  companion object {
    // An empty 403 body, used for every refused or failed request.
    fun blockedResponse(owner: FileReaderView) =
      WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", emptyMap(), ByteArrayInputStream(ByteArray(0)))
  }
}
