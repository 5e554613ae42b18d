/*
 * Serves a whiteboard page's materials to a WebView under a per-session https origin.
 * parseMaterialUri turns request URIs into parameter maps. requestMaterial asks the Flutter side
 * through a task posted to the main handler and blocks until it answers. fileResponse streams
 * cached files with byte ranges, and streamMedia proxies a loopback HTTP media source. In-flight
 * futures and connections sit in concurrent maps keyed by request id, so close can complete,
 * cancel and disconnect them; it also sets the closed flag that streamMedia checks.
 */
package app.whiteboard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.webkit.WebResourceResponse

import io.flutter.plugin.common.MethodChannel

import app.billing.MaterialResourceRequestTask as MaterialRequestTask

import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

class MaterialServer(
  context: Context,
  val channel: MethodChannel,
  val instanceId: String?,
  val token: String?,
) : AutoCloseable {

  /**
   * Random for each instance. It names the cache directory and must appear as host or path segment
   * in every URI parseMaterialUri accepts, so links from another session are refused.
   */
  val sessionId = UUID.randomUUID().toString()
  val cacheDir = File(context.cacheDir, "whiteboard-html-material-$sessionId")
  val handler = Handler(Looper.getMainLooper())
  val loadPermits = Semaphore(2)
  val fileLocks = ConcurrentHashMap<String, Any>()
  /**
   * Futures of waiting requestMaterial calls, keyed by request id. An entry exists only while its
   * caller waits, and close completes the remaining ones with null.
   */
  val pendingRequests = ConcurrentHashMap<String, CompletableFuture<Any?>>()
  /**
   * Loopback connections opened by streamMedia, keyed by request id. Their count caps new streams
   * at 24, and close disconnects them all.
   */
  val openConnections = ConcurrentHashMap<String, HttpURLConnection>()

  /**
   * Volatile, so a close on one thread is seen by streamMedia running on another.
   */
  @Volatile
  var closed = false

  /** The page's origin: the one non-data source of its images and media. */
  val contentOrigin = "https://whiteboard-html.invalid"
  /**
   * Same host, with the session id in the path, matching the https form that parseMaterialUri
   * accepts.
   */
  val baseUrl = "https://whiteboard-html.invalid/material/$sessionId/"

  companion object {

    /**
     * One to six digits with no leading zero, so 1 to 999999.
     */
    val numberPattern = Regex("[1-9][0-9]{0,5}")

    /** An empty response with [status]. */
    fun errorResponse(status: Int) = WebResourceResponse("text/plain", "UTF-8", status, "Error", emptyMap(), ByteArray(0).inputStream())

    /** `<materialId>[.<project>[.<version>]]`, or null for a part that is no id or UUID. */
    fun cacheFileName(materialId: String, projectId: String?, versionId: String?): String? {
      val uuid = Regex("[a-fA-F0-9]{8}-(?:[a-fA-F0-9]{4}-){3}[a-fA-F0-9]{12}")
      // Project and version must be UUIDs, and a version without a project is refused. For
      // example, (abc, null, null) gives abc, and (abc, P, V) gives abc.P.V.
      if (!Regex("[a-zA-Z0-9_-]{1,200}").matches(materialId) || listOfNotNull(projectId, versionId).any { !uuid.matches(it) } || projectId == null && versionId != null) return null
      return listOfNotNull(materialId, projectId, versionId).joinToString(".")
    }

    // Serves the file, or the part of it selected by a single "bytes=" range header.
    fun fileResponse(file: File, mimeType: String?, rangeHeader: String?): WebResourceResponse {
      val length = file.length()
      var range: LongRange? = null
      // An empty file never gets a range, so every request for it ends in 416.
      if (length > 0L) {
        if (rangeHeader == null) {
          range = 0L..length - 1L
        } else {
          // Anything other than a single bytes=start-end form, such as several ranges, leaves
          // range null and yields 416.
          val match = Regex("bytes=(\\d*)-(\\d*)").matchEntire(rangeHeader)
          if (match != null) {
            val startText = match.groupValues[1]
            val endText = match.groupValues[2]
            if (startText.isEmpty()) {
              // Suffix range: the last N bytes.
              val suffix = endText.toLongOrNull()?.takeIf { it > 0L }
              if (suffix != null) {
                // For a 1000-byte file, bytes=-200 gives 800..999, and bytes=-5000 is clamped to
                // 0..999.
                range = maxOf(0L, length - suffix)..length - 1L
              }
            } else {
              val start = startText.toLongOrNull()?.takeIf { it in 0L..<length }
              if (start != null) {
                val end =
                  if (endText.isEmpty()) {
                    length - 1L
                  } else {
                    // An end before the start is refused, and an end past the file is clamped:
                    // bytes=100-5000 on 1000 bytes gives 100..999.
                    endText.toLongOrNull()?.takeIf { it >= start }?.let { minOf(it, length - 1L) }
                  }
                if (end != null) {
                  range = start..end
                }
              }
            }
          }
        }
      }
      if (range == null) return errorResponse(416)
      val start = range.first
      val end = range.last
      val stream = FileInputStream(file)
      try {
        // skip may move less than asked, so it loops, and a skip of zero ends in EOFException.
        var remaining = start
        while (remaining > 0L) {
          val skipped = stream.skip(remaining)
          if (skipped <= 0L) throw EOFException()
          remaining -= skipped
        }
        // The range is inclusive, so 100..999 is 900 bytes.
        val contentLength = end - start + 1L
        val headers = mutableMapOf(
          "Cache-Control" to "no-store",
          "Access-Control-Allow-Origin" to "*",
          "Accept-Ranges" to "bytes",
          "Content-Length" to contentLength.toString(),
        )
        // Any range header, even one covering the whole file, is answered with 206 and a
        // Content-Range.
        if (rangeHeader != null) {
          headers["Content-Range"] = "bytes $start-$end/${file.length()}"
        }
        // Once returned, the response owns the open stream, capped at contentLength bytes through
        // LimitedInputStream.
        return WebResourceResponse(
          mimeType,
          null,
          if (rangeHeader == null) 200 else 206,
          if (rangeHeader == null) "OK" else "Partial Content",
          headers,
          LimitedInputStream(stream, contentLength),
        )
      } catch (e: Exception) {
        // The response was never built, so no caller owns the stream and it is closed here.
        stream.close()
        throw e
      }
    }

    /**
     * Returns a preview for image, video or PDF files. It returns null for other types, for images
     * with no readable size, and for PDFs without pages.
     */
    fun createThumbnail(file: File, mimeType: String): Bitmap? {
      if (mimeType.startsWith("image/")) {
        val bounds = BitmapFactory.Options()
        // The first decode reads only the dimensions, so the sample size is chosen before any
        // pixels load.
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
          var sampleSize = 1
          // Doubles until the longer side is at most 1024: a 5000-pixel side gives 8, which
          // decodes to 625 pixels.
          while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 1024) sampleSize *= 2
          val options = BitmapFactory.Options()
          options.inSampleSize = sampleSize
          return BitmapFactory.decodeFile(file.path, options)
        }
      } else {
        if (mimeType.startsWith("video/")) {
          val retriever = MediaMetadataRetriever()
          try {
            retriever.setDataSource(file.path)
            return retriever.getScaledFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 768, 768)
          } finally {
            retriever.release()
          }
        }
        if (mimeType == "application/pdf") {
          ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
              if (renderer.pageCount == 0) return null
              renderer.openPage(0).use { page ->
                val scale = minOf(1.0f, 768.0f / maxOf(page.width, page.height))
                val width = (page.width * scale).toInt().coerceAtLeast(1)
                val height = (page.height * scale).toInt().coerceAtLeast(1)
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // The bitmap starts white, so areas the page leaves unpainted are not transparent.
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                return bitmap
              }
            }
          }
        }
      }
      return null
    }
  }

  // Accepts the native "open" link or a WebView request for a material's thumbnail or content.
  fun parseMaterialUri(uri: Uri): Map<String, String>? {
    // Explicit ports and fragments are refused outright.
    if (uri.port != -1 || uri.fragment != null) return null
    val segments = uri.pathSegments
    val isNative = uri.scheme == "wb-material" && uri.host == sessionId &&
      segments.size == 2 && segments[1] == "open"
    val isCacheIntercept =
      uri.scheme == "https" && uri.host == "whiteboard-html.invalid" && segments.size == 4 &&
        segments[0] == "material" && segments[1] == sessionId &&
        segments[3] in setOf("thumbnail", "content")
    if (!isNative && !isCacheIntercept) return null

    val materialId: String = if (isNative) segments[0] else segments[2]
    if (!Regex("[a-zA-Z0-9_-]{1,200}").matches(materialId)) return null

    val name = uri.getQueryParameter("name") ?: return null
    val mime = uri.getQueryParameter("mime") ?: return null
    val project = uri.getQueryParameter("project")
    val version = uri.getQueryParameter("version")
    if (project != null) {
      // A project id is allowed only on intercepted requests.
      if (isNative) return null
      if (!Regex("[a-fA-F0-9]{8}-(?:[a-fA-F0-9]{4}-){3}[a-fA-F0-9]{12}").matches(project)) return null
    }
    if (version != null) {
      // A version needs a project and is allowed only for a PNG thumbnail.
      if (project == null || isNative) return null
      if (segments.last() != "thumbnail" || mime != "image/png" ||
        !Regex("[a-fA-F0-9]{8}-(?:[a-fA-F0-9]{4}-){3}[a-fA-F0-9]{12}").matches(version)
      ) return null
    }
    // An image request with a project must also name a version.
    if (project != null && mime.startsWith("image/") && version == null) return null

    // The exact set of query names the checks so far allow; the optional parameters below extend
    // it.
    var allowedQueryNames =
      when {
        project == null -> setOf("name", "mime")
        version == null -> setOf("name", "mime", "project")
        else -> setOf("name", "mime", "project", "version")
      }
    val retry = uri.getQueryParameter("retry")
    if (retry != null) {
      // retry is allowed only for intercepted audio content.
      if (!isCacheIntercept || segments.last() != "content" ||
        !mime.startsWith("audio/", ignoreCase = true) || !numberPattern.matches(retry)
      ) return null
      allowedQueryNames = allowedQueryNames + "retry"
    }

    val startMs = uri.getQueryParameter("startMs")
    val playing = uri.getQueryParameter("playing")
    if (startMs != null || playing != null) {
      // Texts longer than 16 characters are dropped before parsing. Only the native video/mp4 link
      // may carry timing, and it must give both values: startMs below 2^53 and playing as 0 or 1.
      val timedMs = startMs?.takeIf { it.length <= 16 }?.toLongOrNull()
      if (!isNative || mime != "video/mp4" || timedMs == null || timedMs !in 0L..<(1L shl 53) ||
        playing !in setOf("0", "1")
      ) return null
      allowedQueryNames = allowedQueryNames + setOf("startMs", "playing")
    }
    val queryNames = uri.queryParameterNames
    // Any unknown, missing or repeated parameter refuses the URI; for example, a name given twice
    // fails the size check.
    if (queryNames != allowedQueryNames ||
      queryNames.any { uri.getQueryParameters(it).size != 1 }
    ) return null

    if (name.isEmpty() || name.length > 512 || mime.isEmpty() || mime.length > 200) return null
    // The result always holds materialId, name, mimeType and part. videoProjectId, videoVersionId
    // and the timing pair are added only when present.
    return mapOf(
      "materialId" to materialId,
      "name" to name,
      "mimeType" to mime,
      "part" to if (isNative) "open" else segments[3],
    ) + (if (project == null) emptyMap() else mapOf("videoProjectId" to project)) +
      (if (version == null) emptyMap() else mapOf("videoVersionId" to version)) +
      (if (startMs != null && playing != null) mapOf("startMs" to startMs, "playing" to playing) else emptyMap())
  }

  // Asks the bridge on the main thread and waits up to a minute for the answer.
  fun requestMaterial(
    pageId: String,
    kind: String,
    materialId: String?,
    extra: String? = null,
    requestId: String = UUID.randomUUID().toString(),
    mimeType: String? = null,
  ): Any? {
    val future = CompletableFuture<Any?>()
    // The future is registered before the task is posted, so close can complete it while the task
    // is still queued.
    pendingRequests[requestId] = future
    handler.post(MaterialRequestTask(this, requestId, future, pageId, kind, materialId, extra, mimeType))
    return try {
      // This blocks the calling thread. Called on the main looper, it would stall the posted task
      // until the timeout. A timeout or other failure posts a cancel and returns null.
      future.get(60L, TimeUnit.SECONDS)
    } catch (e: Exception) {
      handler.post { cancelRequest(requestId) }
      null
    } finally {
      // Removed on every path, so pendingRequests holds only callers that are still waiting.
      pendingRequests.remove(requestId)
    }
  }

  fun streamMedia(
    pageId: String,
    materialId: String?,
    rangeHeader: String?,
    mimeType: String?,
  ): WebResourceResponse? {
    // At most 24 proxied streams at once; beyond that the page gets a 503.
    if (openConnections.size >= 24) return errorResponse(503)
    val requestId = UUID.randomUUID().toString()
    val raw = requestMaterial(
      pageId,
      "mediaSource",
      materialId,
      requestId = requestId,
      mimeType = mimeType,
    )
    // A non-string answer, including the null from a timeout, yields null rather than an error
    // response.
    val resolved = raw as? String ?: return null
    return try {
      val url = URL(resolved)
      // Only a local loopback media server is accepted.
      if (closed || url.protocol != "http" || url.host != "127.0.0.1" || url.port <= 0) {
        closeConnection(requestId)
        return errorResponse(410)
      }
      val connection = url.openConnection() as HttpURLConnection
      // Redirects are not followed, so the connection stays on the checked loopback address. A 3xx
      // status then falls through to 503.
      connection.instanceFollowRedirects = false
      connection.connectTimeout = 5000
      connection.readTimeout = 35000
      if (rangeHeader != null) connection.setRequestProperty("Range", rangeHeader)
      // The connection is stored before the closed check, so a close racing with this setup either
      // disconnects it or is caught by the check.
      openConnections[requestId] = connection
      if (closed) {
        closeConnection(requestId)
        return errorResponse(410)
      }
      val status = connection.responseCode
      if (status !in setOf(200, 206)) {
        closeConnection(requestId)
        // Client and server errors pass through unchanged; any other status, such as 304, becomes
        // 503.
        return errorResponse(if (status in 400..<600) status else 503)
      }
      val headers = mutableMapOf("Cache-Control" to "no-store",
        "Access-Control-Allow-Origin" to "*", "Accept-Ranges" to "bytes")
      // Only the length and range headers are copied from the source.
      listOf("Content-Length", "Content-Range").forEach { name ->
        connection.getHeaderField(name)?.let { headers[name] = it }
      }
      val input = connection.inputStream
      // Closing the body also removes and disconnects the connection, which frees its slot in the
      // 24-stream cap.
      val body = object : FilterInputStream(input) {
        override fun close() {
          try {
            super.close()
          } finally {
            closeConnection(requestId)
          }
        }
      }
      WebResourceResponse(mimeType, null, status, if (status == 206) "Partial Content" else "OK",
        headers, body)
    } catch (e: Exception) {
      // Any failure, such as a malformed URL or a refused connection, releases the connection and
      // answers 503.
      closeConnection(requestId)
      errorResponse(503)
    }
  }

  private fun closeConnection(requestId: String) {
    openConnections.remove(requestId)?.disconnect()
  }

  fun cancelRequest(requestId: String) {
    // No result callback is passed. Callers post this to the main handler, the thread
    // MethodChannel calls run on.
    channel.invokeMethod(
      "materialResource",
      mapOf("instance" to instanceId, "token" to token, "requestId" to requestId, "operation" to "cancel"),
      null,
    )
  }

  /**
   * Completing each pending future with null wakes its blocked requestMaterial call, which returns
   * that null, and a cancel is posted for each request. The cache directory is deleted off the
   * calling thread.
   */
  override fun close() {
    closed = true
    for ((requestId, future) in pendingRequests) {
      future.complete(null)
      handler.post { cancelRequest(requestId) }
    }
    pendingRequests.clear()
    openConnections.values.forEach { it.disconnect() }
    openConnections.clear()
    CompletableFuture.runAsync { deleteTreeWithoutFollowingLinks(cacheDir) }
  }
}
