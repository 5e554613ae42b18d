/*
 * Connects a FileReaderView's web content to Flutter in both directions. As a web message listener
 * it accepts short JSON state reports from the reader page and forwards known state names to
 * host.setState. As a method call handler it answers state, locale, dispose and snapshot calls
 * from Dart. Both paths stop early once host.disposed is set; method calls then answer null.
 */
package app.filereader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import org.json.JSONObject

internal class FileReaderBridge(
    val host: FileReaderView
) : MethodChannel.MethodCallHandler,
    WebViewCompat.WebMessageListener {
    override fun onPostMessage(view: WebView,
                               body: WebMessageCompat,
                               uri: Uri,
                               isMainFrame: Boolean,
                               replyProxy: JavaScriptReplyProxy)
    {

        // Only string messages can carry the JSON state, so other message types are ignored.
        if (body.type != WebMessageCompat.TYPE_STRING) {
            return
        }
        if (host.disposed) {
            return
        }

        // Messages from any WebView other than the host's current one are dropped.
        if (view != host.webView) {
            return
        }

        val msg = body.data ?: return
        // Only main-frame messages from the reader origin with 1..256 characters are accepted.
        if (!isMainFrame ||
            uri.toString().trimEnd('/') != "https://whiteboard-reader.invalid" ||
            msg.length !in 1..256
        ) {
            return
        }
        // Malformed JSON becomes null through runCatching, and a missing or unknown state fails
        // the set check below, so neither reaches setState.
        val parsed =
            runCatching {
                JSONObject(msg)
                    .optString("state")
            }.getOrNull()
                ?.takeIf {
                    // Only these exact names change the host state; anything else leaves it as it
                    // was.
                    it in setOf(
                        "loading",
                        "ready",
                        "error",
                        "error:metadata",
                        "error:source",
                        "error:worker",
                        "error:package",
                        "error:mount",
                        "error:render"
                    )
                }

        if (parsed != null) {
            host.setState(parsed)
        }
    }
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        // After disposal every method is answered with null rather than an error, so Dart callers
        // never see a failure.
        if (host.disposed) {
            result.success(null)
            return
        }

        when (call.method as String) {
            "state" -> {
                result.success(host.state)
                return
            }
            "locale" -> {
                val locale = call.argument<String>("locale")
                // Locales other than zh-CN and en are ignored but still answered with success.
                if (locale in listOf("zh-CN", "en")) {
                    // The JSON object is inlined as the script's argument, with copyLabel chosen
                    // by locale; the optional call does nothing if the page has not defined
                    // fileReaderSetLocale.
                    val payload =
                        JSONObject(
                            mapOf(
                                "locale" to
                                        locale,
                                "copyLabel" to
                                        if (locale ==
                                            "zh-CN"
                                        ) {
                                            "\u590d\u5236"
                                        } else {
                                            "Copy"
                                        }
                            )
                        )
                    host.webView
                        .evaluateJavascript(
                            "void window.fileReaderSetLocale?.($payload)",
                            null
                        )
                }

                result.success(null)
                return
            }
            "dispose" -> {
                host.dispose()
                result.success(null)
                return
            }
            "snapshot" -> {
                // Until the page is ready and laid out with a nonzero size, null is returned
                // instead of an image.
                if (!host.ready || host.webView.width <= 0 || host.webView.height <= 0) {
                    result.success(null)
                    return
                }

                // Snapshots are scaled down to at most 1440 pixels wide.
                val scale =
                    minOf(
                        1f,
                        1440f /
                                host.webView.width.toFloat()
                    )

                // A 2880x1600 view gives scale 0.5 and a 1440x800 bitmap, while a 1080-wide view
                // keeps scale 1; coerceAtLeast(1) keeps very thin views from producing a
                // zero-sized bitmap.
                val width =
                    (host.webView.width * scale).toInt().coerceAtLeast(1)

                val height =
                    (host.webView.height * scale).toInt().coerceAtLeast(1)

                val bitmap =
                    Bitmap.createBitmap(
                        width,
                        height,
                        Bitmap.Config.ARGB_8888
                    )

                val canvas =
                    Canvas(bitmap)

                // Scaling the canvas lets the view draw at its full layout size into the smaller
                // bitmap.
                canvas.scale(scale, scale)

                host.webView.draw(canvas)

                val encoded =
                    ByteArrayOutputStream().use { output ->
                        bitmap.compress(
                            Bitmap.CompressFormat.PNG,
                            100,
                            output
                        )

                        // Recycled only after compress has read it, since only the PNG bytes are
                        // returned.
                        bitmap.recycle()

                        output.toByteArray()
                    }

                result.success(encoded)
                return
            }
            else -> result.notImplemented()
        }

    }
}
