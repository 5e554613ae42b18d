package app.filereader

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import androidx.webkit.JavaScriptExecutionException
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewOutcomeReceiver
import com.nordato.whiteboard_app.MainActivity
import io.flutter.plugin.common.MethodCall
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.WebViewProviderStandIn

@RunWith(RobolectricTestRunner::class)
class FileReaderTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = activity.flutterEngine.dartExecutor

    private fun source(bytes: ByteArray) =
        File(activity.cacheDir, "whiteboard-reader-1").apply { mkdirs() }.let { File(it, "source") }
            .apply { writeBytes(bytes) }

    private fun view(id: Int, args: Map<String, Any?>) =
        activity.flutterEngine.platformViewRegistry.factories["whiteboard/file_reader"]!!
            .create(activity, id, args) as FileReaderView

    private fun call(id: Int, method: String, args: Any? = null) =
        Reply().also { dart.invokeMethod("whiteboard/file_reader/$id", method, args, it) }.value

    private fun states(id: Int) = dart.calls.filter { it.channel == "whiteboard/file_reader/$id" }
        .map { (it.message as MethodCall).arguments }

    @Test
    fun readerViewReportsItsStateAndAnswersUntilDisposed() {
        val path = source("%PDF-1.4".toByteArray()).path
        val reader = view(7, mapOf("path" to path, "name" to "board.pdf", "format" to "pdf", "locale" to "en"))
        assertEquals("https://whiteboard-reader.invalid/runtime/index.html", shadowOf(reader.webView).lastLoadedUrl)
        // The page's shim posts to the NativeFileReader listener.
        assertTrue(WebViewProviderStandIn.scripts(reader.webView).single().contains("NativeFileReader.postMessage"))
        WebViewProviderStandIn.post("NativeFileReader", "https://whiteboard-reader.invalid", "{\"state\":\"ready\"}")
        assertEquals(listOf("ready"), states(7))
        assertEquals("ready", call(7, "state"))
        assertNull(call(7, "locale", mapOf("locale" to "zh-CN")))
        assertTrue(shadowOf(reader.webView).lastEvaluatedJavascript.contains("\"locale\":\"zh-CN\""))
        assertNull(call(7, "snapshot"))
        assertNull(call(7, "dispose"))
        assertNull(call(7, "state"))
    }

    @Test
    fun onlyACachedReaderSourceInAPermittedFormatIsOpened() {
        val path = source("x".toByteArray()).path
        val args = mapOf("path" to path, "name" to "a", "format" to "pdf")
        view(1, args + ("format" to "docx"))
        view(2, args + ("path" to "$path/../../whiteboard-reader-1/source"))
        view(3, args + ("path" to File(activity.filesDir, "source").apply { writeText("x") }.path))
        source(ByteArray(0))
        view(4, args)
        assertTrue(states(2).isEmpty())
        for (id in listOf(1, 3, 4)) assertEquals(listOf("error:source_boundary"), states(id))
    }

    @Test
    fun clientServesMetaSourceAndRuntimeAssetsAndBlocksTheRest() {
        view(1, mapOf("path" to source("%PDF-1.4".toByteArray()).path, "name" to "a.pdf", "format" to "pdf"))
        val base = "https://whiteboard-reader.invalid"
        fun fetch(url: String) = WebViewProviderStandIn.request(base, url, null)!!
        fun text(url: String) = fetch(url).data.readBytes().decodeToString()
        fun asset(name: String) = activity.assets.open("flutter_assets/assets/file_reader/$name").readBytes().decodeToString()

        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(asset("index.html"), WebViewProviderStandIn.document(base))
        assertEquals("a.pdf", JSONObject(text("$base/meta.json")).getString("filename"))
        assertEquals("%PDF-1.4", text("$base/source"))
        assertEquals(asset("viewer-android.js"), text("$base/runtime/viewer.js"))
        assertEquals("text/css", fetch("$base/runtime/pdf.css").mimeType)
        for (url in listOf("$base/runtime/pptx.js", "$base/source?x=1", "http://whiteboard-reader.invalid/source",
                "https://whiteboard-reader.invalid:8443/source", "https://example.com/source")) {
            assertEquals(url, 403, fetch(url).statusCode)
        }
    }

    @Test
    fun pageStatesComeOnlyFromTheReaderMainFrameAndSnapshotsAreScaled() {
        val owner = view(5, emptyMap())
        val bridge = FileReaderBridge(owner)
        val proxy = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) {}
            override fun postMessage(message: ByteArray) {}
            override fun executeJavaScript(script: String, receiver: WebViewOutcomeReceiver<String, JavaScriptExecutionException>?) {}
        }
        val origin = Uri.parse("https://whiteboard-reader.invalid")
        fun post(message: String, from: Uri = origin, mainFrame: Boolean = true) =
            bridge.onPostMessage(owner.webView, WebMessageCompat(message), from, mainFrame, proxy)
        post("{\"state\":\"ready\"}", Uri.parse("https://example.com"))
        post("{\"state\":\"ready\"}", mainFrame = false)
        post("{\"state\":\"done\"}")
        post("{\"state\":\"ready\",\"pad\":\"${"x".repeat(256)}\"}")
        post("{\"state\":\"ready\"}")
        assertEquals(listOf("error:source_boundary", "ready"), states(5))

        owner.webView.right = 2880
        owner.webView.bottom = 1800
        val png = call(5, "snapshot") as ByteArray
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(1440 to 900, bitmap.width to bitmap.height)
    }
}
