/*
 * Answers WebView callbacks for two page setups picked by kind, casting the untyped constructor
 * arguments to match. For kind 0, owner is a WhiteboardHtmlHost, target a MaterialServer and state
 * a Ref.BooleanRef error flag. For other kinds, owner is the page URL string, target a fallback
 * loader and state the MapWebController. Both setups serve the page's own main-frame request from
 * htmlRef, so htmlRef must hold the markup before that load starts. Navigations are turned into
 * messages to the host or map callbacks rather than followed; subresources are served, blocked or
 * passed to the WebView.
 */
package app.whiteboard

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import app.whiteboard.WhiteboardMapView as MapWebController

/** WebViewClient shared by the whiteboard page (kind 0) and the map page (any other kind). */
internal class PageWebViewClient(
    private val owner: Any,
    private val htmlRef: Ref.ObjectRef<String>,
    private val target: Any,
    private val state: Any,
    private val kind: Int
) : WebViewClient() {

    /**
     * Returns true, cancelling the navigation, in every case except about:blank and about:srcdoc
     * subframes in kind 0, so neither page can navigate itself away.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        when (kind) {
            0 -> {
                val server = target as MaterialServer
                
        // The session id must appear as the URI host of both custom schemes, so only URLs carrying
        // this session's id are acted on.
        val sessionId = server.sessionId
        val host = owner as WhiteboardHtmlHost
        val uri = request.url
        when (uri.scheme) {
            "wb-page-action" -> {
                val parts = uri.pathSegments
                val action = parts.singleOrNull()
                val actionValue = uri.getQueryParameter("value")
                // Each action has its own value format: open-tab takes 1 to 160 letters, digits,
                // underscores or hyphens, open-video a hyphenated 8-4-4-4-12 hex id, and compose
                // any non-blank text of at most 4,000 characters. A missing value or an unknown
                // action gives false.
                val validAction = when (action) {
                    "open-tab" -> actionValue?.matches(Regex("""[a-zA-Z0-9_-]{1,160}""")) == true
                    "open-video" -> actionValue?.matches(
                        Regex("""[a-fA-F0-9]{8}-(?:[a-fA-F0-9]{4}-){3}[a-fA-F0-9]{12}""")
                    ) == true
                    "compose" -> actionValue?.let {
                        it.isNotBlank() && it.length <= 4_000
                    } ?: false
                    else -> false
                }
                // All reference parameters are read, so two of them give a list of size 2 and
                // singleOrNull gives null. The allowed-name set then lacks reference while the URI
                // has it, and the check below fails.
                val references = uri.getQueryParameters("reference")
                val reference = references.singleOrNull()
                // The query names must equal this set exactly, so any extra parameter rejects the
                // action.
                val allowedQueryNames = if (reference == null) {
                    setOf("value")
                } else {
                    setOf("value", "reference")
                }
                if (
                    view === host.webView && host.presented &&
                    host.interactive && request.hasGesture() &&
                    uri.host == sessionId && uri.port == -1 &&
                    uri.fragment == null && uri.queryParameterNames == allowedQueryNames &&
                    uri.getQueryParameters("value").size == 1 && validAction &&
                    (references.isEmpty() ||
                        (action == "compose" && reference != null && reference.isNotEmpty() &&
                            reference.length <= 1024))
                ) {
                    val pageAction = mapOf(
                        "action" to action,
                        "value" to actionValue
                    )
                    // Merging an empty map keeps the message free of a reference key when none was
                    // given.
                    val referenceEntry = if (reference == null) {
                        emptyMap<String, String>()
                    } else {
                        mapOf("reference" to reference)
                    }
                    host.sendToHost("pageAction", pageAction + referenceEntry)
                    return true
                }
            }
            "wb-connect" -> {
                // The connection id is the single path segment: a letter followed by at most 63
                // letters, digits, underscores or hyphens.
                val deviceConnectionId = uri.pathSegments.singleOrNull()
                // Same gating as page actions, except that no query string is allowed at all.
                if (
                    view === host.webView &&
                    host.presented &&
                    host.interactive &&
                    request.hasGesture() &&
                    uri.host == sessionId &&
                    uri.port == -1 &&
                    uri.query == null &&
                    uri.fragment == null &&
                    deviceConnectionId != null &&
                    deviceConnectionId.matches(Regex("""[a-zA-Z][a-zA-Z0-9_-]{0,63}"""))
                ) {
                    host.sendToHost(
                        "interaction",
                        mapOf(
                            "value" to mapOf(
                                "type" to "whiteboard:device-connect-request",
                                "id" to deviceConnectionId
                            )
                        )
                    )
                }
            }
            else -> {
                // about:blank and about:srcdoc subframes are left to the WebView.
                val syntheticNavigation =
                    !request.isForMainFrame && uri.scheme == "about" &&
                        uri.schemeSpecificPart
                            .substringBefore('#') in listOf("blank", "srcdoc")
                // false lets the WebView load these subframes itself.
                if (syntheticNavigation) {
                    return false
                }
                // Any other URI is checked against the material server first; a non-null map means
                // it addresses a material.
                val materialTarget = server.parseMaterialUri(uri)
                if (materialTarget != null) {
                    if (view === host.webView && host.interactive && request.hasGesture()) {
                        // Only the open part is forwarded, with the part key removed, so the host
                        // gets the remaining fields of the material URI.
                        val allowedParts = materialTarget.filterKeys { it != "part" }
                        if (materialTarget["part"] == "open") {
                            host.sendToHost(
                                "material",
                                allowedParts
                            )
                        }
                    }
                } else if (
                    uri.host != "whiteboard-html.invalid" &&
                    host.interactive && request.hasGesture() && uri.scheme in listOf("https", "http")
                ) {
                    // Plain http and https links, except those to the page's own
                    // whiteboard-html.invalid host, are handed to the host as external links.
                    // Links with other schemes are dropped.
                    host.sendToHost(
                        "externalLink",
                        mapOf(
                            "url" to uri.toString()
                        )
                    )
                }
            }
        }
        // Handled or rejected, the navigation is cancelled, so a URL that fails any check is
        // dropped without a message.
        return true
            }
            else -> {
                val state = this.state as MapWebController
        val callbacks = state.callbacks
        val host = request.url.host.orEmpty()
        // Which hosts count as the provider's own map pages depends on state.isApple: an exact
        // list in one mode, a domain-suffix match in the other.
        val isOriginalMaps = if (state.isApple) {
            host in listOf("maps.apple.com", "www.apple.com", "support.apple.com")
        } else {
            host.endsWith(".amap.com")
        }
        // Only gestured https navigations to those hosts reach callbacks, and only while the
        // controller is not disposed.
        if (
            !state.disposed && request.hasGesture() &&
            request.url.scheme == "https" && isOriginalMaps
        ) {
            callbacks(request.url.toString())
        }
        // Every map navigation is cancelled, including one that was forwarded to callbacks.
        return true
            }
        }
    }

    /**
     * WebView calls this on a background thread, which is why the material path uses a permit
     * semaphore and per-file locks.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        when (kind) {
            0 -> {
                val server = target as MaterialServer
                
        val host = owner as WhiteboardHtmlHost
        // The main-frame request for baseUrl + /page is answered from htmlRef with no-store, so
        // the markup never comes from the network or the cache.
        if (view === host.webView && request.isForMainFrame &&
            request.url.toString() == host.baseUrl + "/page"
        ) {
            return WebResourceResponse(
                "text/html",
                "UTF-8",
                HttpURLConnection.HTTP_OK,
                "OK",
                mapOf(
                    "Cache-Control" to "no-store"
                ),
                htmlRef.element.toByteArray(Charsets.UTF_8).inputStream()
            )
        }
        // Subresources under the material server's base URL go through the material pipeline, and
        // every path in it returns a response rather than null.
        if (
            view === host.webView && !request.isForMainFrame &&
            request.url.toString().startsWith(server.baseUrl)
        ) {
            val uri = request.url
            val method = request.method
            // Header names are matched ignoring case; the first Range value, or null, is passed on
            // to streaming and file responses.
            val range = request.requestHeaders.entries.firstOrNull {
                it.key.equals("range", ignoreCase = true)
            }?.value
            val materialTarget = server.parseMaterialUri(uri)
                ?: return MaterialServer.errorResponse(HttpURLConnection.HTTP_FORBIDDEN)
            // The open part is only for navigation, so fetching it as a resource gets 403, as do
            // non-GET methods and a closed server.
            if (server.closed || method != "GET" || materialTarget["part"] == "open") {
                return MaterialServer.errorResponse(HttpURLConnection.HTTP_FORBIDDEN)
            }
            // Bounds how many material loads run at the same time.
            val acquired = runCatching {
                // Waits at most 60 seconds. A timeout or an interrupt becomes false and a 503, and
                // no permit is released, because the finally below is not yet entered.
                server.loadPermits.tryAcquire(60L, TimeUnit.SECONDS)
            }.getOrDefault(false)
            if (!acquired) {
                return MaterialServer.errorResponse(503)
            }
            var response: WebResourceResponse? = null
            // From here the permit is released in finally on every path, including the early
            // return of a streamed response.
            try {
                val materialId = materialTarget.getValue("materialId")
                val projectId = materialTarget["videoProjectId"]
                val versionId = materialTarget["videoVersionId"]
                // Lowercased and stripped of parameters: "Video/MP4; codecs=x" becomes
                // "video/mp4".
                val mimeType = materialTarget.getValue("mimeType")
                    .lowercase(Locale.ROOT)
                    .substringBefore(';')
                // MP4 video and any audio content try streaming first; a null from streamMedia
                // falls back to the cached-file path below.
                if (materialTarget["part"] == "content" &&
                    (mimeType == "video/mp4" || mimeType.startsWith("audio/"))
                ) {
                    response = server.streamMedia(materialId, projectId, range, mimeType)
                    if (response != null) {
                        return response
                    }
                }
                val cacheName = MaterialServer.cacheFileName(materialId, projectId, versionId)
                if (cacheName == null) {
                    response = MaterialServer.errorResponse(400)
                } else {
                    // One lock per cached file, with a cap on how many files are tracked.
                    val lock = synchronized(server.fileLocks) {
                        if (!server.fileLocks.containsKey(cacheName) && server.fileLocks.size >= 24) {
                            null
                        } else {
                            server.fileLocks.getOrPut(cacheName) { Any() }
                        }
                    }
                    response = if (lock == null) {
                        MaterialServer.errorResponse(413)
                    } else synchronized(lock) cached@{
                        // closed is checked again after each blocking step (lock wait, load,
                        // write), so a server closed in the meantime answers 410.
                        if (server.closed) {
                            return@cached MaterialServer.errorResponse(410)
                        }
                        val file = File(server.cacheDir, cacheName)
                        if (file.isFile) {
                            // A cached file is reused only if validate returns exactly true; any
                            // other result, including null, gives 403.
                            if (server.requestMaterial(materialId, "validate", projectId, versionId) != true) {
                                return@cached MaterialServer.errorResponse(403)
                            }
                        } else {
                            // A result that is not a ByteArray gives 404; an empty payload or one
                            // over 104,857,600 bytes gives 413.
                            val bytes = server.requestMaterial(materialId, "load", projectId, versionId) as? ByteArray
                                ?: return@cached MaterialServer.errorResponse(404)
                            if (server.closed || bytes.isEmpty() || bytes.size > 104_857_600) {
                                return@cached MaterialServer.errorResponse(413)
                            }
                            // The size check and the write share the cacheDir monitor with the
                            // thumbnail write. Example: with 150,000,000 bytes cached, a
                            // 70,000,000-byte load makes 220,000,000, which exceeds 209,715,200,
                            // so it is refused.
                            synchronized(server.cacheDir) {
                                if (server.closed) {
                                    return@cached MaterialServer.errorResponse(410)
                                }
                                // Thumbnails are not counted towards the cache size.
                                val cachedBytes = server.cacheDir.listFiles()
                                    ?.filterNot { it.name.endsWith(".png") }
                                    ?.sumOf { it.length() }
                                    ?: 0L
                                if (cachedBytes + bytes.size > 209_715_200L) {
                                    return@cached MaterialServer.errorResponse(413)
                                }
                                // listFiles gives null while the directory does not exist, which
                                // counts as 0 bytes; mkdirs then creates it before the first
                                // write.
                                server.cacheDir.mkdirs()
                                // A failed write leaves no partial file that later requests take
                                // as cached.
                                try {
                                    FileOutputStream(file).use { it.write(bytes) }
                                } catch (e: Exception) {
                                    file.delete()
                                    throw e
                                }
                            }
                        }
                        // The order of checks decides the answer: 410 if closed, then the
                        // thumbnail, then 415 for anything but image, audio or video, then the
                        // file itself.
                        if (server.closed) {
                            MaterialServer.errorResponse(410)
                        } else if (materialTarget["part"] == "thumbnail") {
                            val thumbnail = File(server.cacheDir, cacheName + ".png")
                            // A thumbnail is generated once and reused while its .png file exists
                            // next to the cached file.
                            if (!thumbnail.isFile) {
                                // A null bitmap, meaning none could be made for this file and
                                // type, gives 415.
                                val bitmap = MaterialServer.createThumbnail(file, mimeType)
                                    ?: return@cached MaterialServer.errorResponse(415)
                                try {
                                    synchronized(server.cacheDir) {
                                        if (server.closed) {
                                            return@cached MaterialServer.errorResponse(410)
                                        }
                                        // A failed compression leaves no thumbnail behind.
                                        try {
                                            FileOutputStream(thumbnail).use {
                                                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) throw IOException("PNG compression failed")
                                            }
                                        } catch (e: Exception) {
                                            thumbnail.delete()
                                            throw e
                                        }
                                    }
                                } finally {
                                    // The bitmap is recycled whether or not the write succeeds,
                                    // including on the 410 early return.
                                    bitmap.recycle()
                                }
                            }
                            // The thumbnail is served with the same Range value as the content.
                            MaterialServer.fileResponse(thumbnail, "image/png", range)
                        } else if (
                            !mimeType.startsWith("image/") &&
                            !mimeType.startsWith("audio/") &&
                            !mimeType.startsWith("video/")
                        ) {
                            MaterialServer.errorResponse(415)
                        } else {
                            MaterialServer.fileResponse(file, mimeType, range)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception, such as a failed load or write, becomes 404; the thrown write
                // errors above reach here after their partial files are deleted.
                response = MaterialServer.errorResponse(404)
            } finally {
                server.loadPermits.release()
            }
            return response
        }
        // Everything else is blocked with an empty 403, including any main-frame URL other than
        // /page. Only about: and data: subresources return null, which lets the WebView load them
        // itself.
        if (request.isForMainFrame ||
            request.url.scheme !in listOf("about", "data")
        ) {
            return WebResourceResponse(
                "text/plain",
                "UTF-8",
                HttpURLConnection.HTTP_FORBIDDEN,
                "Blocked",
                emptyMap(),
                ByteArray(0).inputStream()
            )
        }
        return null
            }
            else -> {
                val state = this.state as MapWebController
        // For the main frame, only a GET of the exact page URL held in owner gets htmlRef; any
        // other main-frame request goes to defaultLoader.
        val defaultLoader = target as () -> WebResourceResponse?
        if (request.isForMainFrame) {
            return if (
                request.method == "GET" && request.url.toString() == owner as String
            ) {
                WebResourceResponse(
                    "text/html",
                    "UTF-8",
                    HttpURLConnection.HTTP_OK,
                    "OK",
                    mapOf(
                        "Cache-Control" to "no-store"
                    ),
                    htmlRef.element.toByteArray(Charsets.UTF_8).inputStream()
                )
            } else
                defaultLoader()
        }
        // A subresource is left to the WebView (null) if it is https to a provider host for the
        // current mode or uses data: or blob:. It is also left to the WebView if it falls under
        // the grant's serviceUrl before expiresAt; everything else goes to defaultLoader.
        val host = request.url.host.orEmpty()
        val mapHost =
            if (state.isApple) {
                host.endsWith(".apple-mapkit.com") || host.endsWith(".ls.apple.com")
            } else {
                host.endsWith(".amap.com") || host.endsWith(".autonavi.com")
            }
        val providerRequest =
            request.url.scheme == "https" &&
                mapHost
        val grant = state.config
        val scopedRequest =
            grant != null &&
                request.url.toString().startsWith("${grant.serviceUrl}/") &&
                grant.expiresAt > System.currentTimeMillis()
        return if (
            providerRequest || scopedRequest ||
            request.url.scheme in listOf("data", "blob")
        )
            null
        else
            defaultLoader()
            }
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        when (kind) {
            0 -> {
                val host = owner as WhiteboardHtmlHost
                // Ready is reported only for the /page URL and only if onReceivedError has not set
                // the flag. presented is set first because page actions and connect requests
                // require it.
                if (
                    view === host.webView && url == host.baseUrl + "/page" &&
                    !(state as Ref.BooleanRef).element
                ) {
                    host.presented = true
                    host.sendToHost("state", mapOf("state" to "ready"))
                }
            }
            else -> {
                val state = this.state as MapWebController
        // owner is the map page URL. Only that URL, on a controller that is not disposed, marks
        // the map loaded and pushes route and marker.
        if (!state.disposed && url == owner as String) {
            state.loaded = true
            state.updateRouteAndMarker()
        }
            }
        }
    }

    /**
     * Returning true tells the WebView the crash was handled, so the app process is not killed.
     * For kind 0 this holds even when the view is not the host's.
     */
    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail
    ): Boolean {
        when (kind) {
            0 -> {
                val host = owner as WhiteboardHtmlHost
                if (view === host.webView) {
                    host.sendToHost("state", mapOf("state" to "failed"))
                    host.teardown()
                }
                return true
            }
            else -> {
                (state as MapWebController).dispose()
                return true
            }
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        receivedError: WebResourceError
    ) {
        when (kind) {
            0 -> {
                val host = owner as WhiteboardHtmlHost
                // A main-frame error sets the shared flag, so a later onPageFinished does not
                // report ready. It then clears presented, hides the view and reports failure.
                if (view === host.webView && request.isForMainFrame) {
                    (state as Ref.BooleanRef).element = true
                    host.presented = false
                    host.applyVisible(false)
                    host.sendToHost("state", mapOf("state" to "failed"))
                }
            }
            else ->
                super.onReceivedError(
                    view,
                    request,
                    receivedError
                )
        }
    }
}
