package app.whiteboard

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.nordato.whiteboard_app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.WebViewProviderStandIn
import java.io.File
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class WhiteboardTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
    private val dart = activity.flutterEngine.dartExecutor
    // Dart creates its WebView under identifier 7 through webview_flutter and shows it.
    private val hostView: WebView = run {
        dart.sendMessage(CREATE, listOf(7)) {}
        call("flutter/platform_views", "create", mapOf("id" to 0, "viewType" to "plugins.flutter.io/webview", "params" to 7))
        WebViewFlutterAndroidExternalApi.getWebView(activity.flutterEngine, 7)!!
    }

    private fun call(channel: String, method: String, args: Any?): Any? {
        var answer: Any? = "unanswered"
        dart.invokeMethod(channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(code: String, message: String?, details: Any?) { answer = "error $code" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }

    private fun sent(channel: String, method: String) = dart.calls.filter { it.channel == channel }.map { it.message as MethodCall }.filter { it.method == method }.map { it.arguments as Map<*, *> }

    private fun post(name: String, data: String, origin: String) = WebViewProviderStandIn.post(name, origin, data)

    private fun present(extra: Map<String, Any?> = emptyMap()) = call(HOST, "present", mapOf("instance" to "i1", "token" to "t1", "webViewIdentifier" to 7,
        "frame" to mapOf("x" to 0, "y" to 0, "width" to 300, "height" to 200), "source" to "<p>Hi</p>", "libraries" to listOf("ui-v1"),
        "holes" to emptyList<Any>(), "visible" to true, "interactive" to true) + extra)

    private val overlay get() = hostView.getChildAt(0) as MapHostView
    private val page get() = WebViewProviderStandIn.document(PAGE)!!
    private fun request(url: String, headers: Map<String, String>? = null) = WebViewProviderStandIn.request(PAGE, url, headers)!!

    /** Presents the page, which loads and reports ready; answers its session id. */
    private fun presentedPage(): String {
        assertEquals(true, present())
        shadowOf(Looper.getMainLooper()).idle()
        return Regex("materialHost=&quot;([0-9a-f-]{36})&quot;").find(page)!!.groupValues[1]
    }

    @Test
    fun attachBridgesTheWebViewsMessagesToDart() {
        assertEquals(false, call(WEBVIEW, "attach", mapOf("webViewIdentifier" to 8, "instance" to "a", "origin" to "https://board.example")))
        assertEquals(true, call(WEBVIEW, "attach", mapOf("webViewIdentifier" to 7, "instance" to "a", "origin" to "https://Board.example:443/x")))
        assertFalse(post("WhiteboardHost", "{}", "https://other.example"))
        // A late detach of another instance leaves the bridge in place.
        assertEquals(true, call(WEBVIEW, "detach", mapOf("instance" to "b")))
        post("WhiteboardHost", "{\"op\":1}", "https://board.example")
        post("WhiteboardEditMenuV2", "{\"op\":2}", "https://board.example")
        assertEquals(listOf(mapOf("instance" to "a", "name" to "WhiteboardHost", "message" to "{\"op\":1}"),
            mapOf("instance" to "a", "name" to "WhiteboardEditMenuV2", "message" to "{\"op\":2}")), sent(WEBVIEW, "message"))
        call(WEBVIEW, "detach", mapOf("instance" to "a"))
        assertFalse(post("WhiteboardHost", "{}", "https://board.example") || post("WhiteboardEditMenuV2", "{}", "https://board.example"))
    }

    @Test
    fun presentServesThePageAndReportsItsEventsAndMaterials() {
        val session = presentedPage()
        assertTrue(page.contains("add('ui-v1')") && page.contains("&lt;p&gt;Hi&lt;/p&gt;"))
        assertEquals(listOf(mapOf("instance" to "i1", "token" to "t1", "state" to "ready")), sent(HOST, "state"))
        (overlay.getChildAt(0) as WebView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        assertEquals(1, sent(HOST, "activation").size)
        assertTrue(WebViewProviderStandIn.navigate(PAGE, "wb-page-action://$session/open-tab?value=notes"))
        assertEquals("notes", sent(HOST, "pageAction").single()["value"])

        // Dart serves the material: the page gets its bytes, and a second load only validates the cached file.
        val bytes = byteArrayOf(1, 2, 3, 4)
        dart.setDartMethodCallHandler(HOST) { call, result -> if (call.method == "materialResource") result.success(if (call.argument<String>("operation") == "load") bytes else true) }
        val url = "https://whiteboard-html.invalid/material/$session/m1/content?name=a.png&mime=image/png"
        val first = load(url)
        assertEquals(200, first.statusCode)
        assertArrayEquals(bytes, first.data.readBytes())
        assertEquals(206, load(url, mapOf("Range" to "bytes=2-")).statusCode)
        assertEquals(listOf("load", "validate"), sent(HOST, "materialResource").map { it["operation"] })
        assertEquals(403, request("$PAGE/other").statusCode)

        assertTrue((call(HOST, "snapshot", mapOf("instance" to "i1", "token" to "t1")) as Map<*, *>)["png"] is ByteArray)
        assertNull(call("whiteboard/html", "anything", mapOf("instance" to "i1")))
        assertEquals(true, call(HOST, "close", mapOf("instance" to "i1", "token" to "t1")))
        assertEquals(false, call(HOST, "visibility", mapOf("instance" to "i1", "visible" to true)))
        assertNull(hostView.getChildAt(0))
    }

    /** Loads off the main thread, as the WebView does, while the main looper runs the channel. */
    private fun load(url: String, headers: Map<String, String>? = null): WebResourceResponse {
        val future = Executors.newSingleThreadExecutor().submit<WebResourceResponse> { request(url, headers) }
        while (!future.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return future.get()
    }

    @Test
    fun mapSlotsShowMapViewsWhoseEventsReachDart() {
        presentedPage()
        val slot = mapOf("id" to "s1", "frame" to mapOf("x" to 10, "y" to 20, "width" to 100, "height" to 80), "params" to mapOf("markers" to listOf(mapOf("id" to "m1"))))
        post("NativeHTML", org.json.JSONObject(mapOf("handler" to "mapSlots", "value" to mapOf("slots" to listOf(slot)))).toString(), "https://whiteboard-html.invalid")
        val map = overlay.getChildAt(1) as WebView
        assertEquals(20 * hostView.resources.displayMetrics.density, (map.layoutParams as ViewGroup.MarginLayoutParams).topMargin.toFloat(), 1f)
        post("MapEvents", "{\"event\":\"marker-select\",\"markerId\":\"m1\",\"extra\":1}", "https://whiteboard-map.invalid")
        post("MapEvents", "{\"event\":\"marker-select\",\"markerId\":\"m2\"}", "https://whiteboard-map.invalid")
        assertEquals(listOf(mapOf("instance" to "i1", "token" to "t1", "slot" to "s1", "value" to mapOf("event" to "marker-select", "markerId" to "m1"))), sent(HOST, "mapEvent"))

        // A grant rebuilds the slot with the provider page, pointed at the granted service.
        val service = "https://maps.example/_AMapService/v1/geo-map/1700000000000." + "a".repeat(32) + "." + "b".repeat(43)
        val grant = mapOf("jsKey" to "key", "serviceHost" to service, "expiresAt" to System.currentTimeMillis() + 60_000.0)
        assertEquals(true, call(HOST, "map-access", mapOf("instance" to "i1", "token" to "t1", "access" to grant)))
        val rebuilt = overlay.getChildAt(1) as WebView
        assertTrue(rebuilt !== map && overlay.childCount == 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(WebViewProviderStandIn.document("https://whiteboard-map.invalid")!!.contains("serviceHost:\"${service.replace("/", "\\/")}\""))
    }

    @Test
    fun mapAccessTakesOnlyAFreshGrantForTheMapService() {
        presentedPage()
        val path = "/_AMapService/v1/geo-map/1700000000000." + "a".repeat(32) + "." + "b".repeat(43)
        fun grant(host: String, expiresAt: Double = System.currentTimeMillis() + 60_000.0, key: String = "key") =
            call(HOST, "map-access", mapOf("instance" to "i1", "token" to "t1", "access" to mapOf("jsKey" to key, "serviceHost" to host + path, "expiresAt" to expiresAt)))
        assertEquals(true, grant("http://127.0.0.1:8080"))
        assertEquals(false, grant("http://maps.example"))
        assertEquals(false, grant("https://user@maps.example"))
        assertEquals(false, grant("https://maps.example", expiresAt = System.currentTimeMillis() - 1.0))
        assertEquals(false, grant("https://maps.example", key = "k".repeat(201)))
        assertEquals(false, call(HOST, "map-access", mapOf("instance" to "i1", "token" to "other", "access" to emptyMap<String, Any>())))
    }

    @Test
    fun presentRefusesUnknownOrRepeatedLibrariesAndKeepsThePage() {
        presentedPage()
        assertEquals(false, present(mapOf("token" to "t2", "libraries" to listOf("ui-v1", "ui-v1"))))
        assertEquals(false, present(mapOf("token" to "t2", "libraries" to listOf("maps-v9"))))
        assertEquals(false, present(mapOf("token" to "t2", "frame" to mapOf("x" to 0, "y" to 0, "width" to -1, "height" to 1))))
        assertEquals(true, call(HOST, "visibility", mapOf("instance" to "i1", "visible" to true, "interactive" to true)))
    }

    @Test
    fun deviceRequestsOfThePageAreAnsweredInItsEnvironment() {
        presentedPage()
        // No connected-apps context was configured, so the connection is cancelled.
        call(HOST, "data", mapOf("instance" to "i1", "token" to "t1", "payload" to "{\"type\":\"whiteboard:device-connect\",\"source\":\"outlook\",\"requestId\":\"r1\"}"))
        call(HOST, "data", mapOf("instance" to "i1", "token" to "t1", "payload" to "{\"type\":\"whiteboard:device-connect\",\"source\":\"fitbit\",\"requestId\":\"r2\"}"))
        assertEquals(listOf(mapOf("connected" to false, "status" to "cancelled", "requestId" to "r1", "appleDeviceConnection" to true),
            mapOf("requestId" to "r2", "appleDeviceConnection" to true, "connected" to false, "status" to "unavailable")), sent(HOST, "environment").map { it["value"] })
        // Hidden, the page may not ask.
        call(HOST, "visibility", mapOf("instance" to "i1", "visible" to false, "interactive" to true))
        assertEquals(false, call(HOST, "data", mapOf("instance" to "i1", "token" to "t1", "payload" to "{\"type\":\"whiteboard:device-connect\",\"source\":\"outlook\",\"requestId\":\"r3\"}")))
    }

    @Test
    fun materialRequestsOutsideTheSessionsFormAreRefused() {
        val session = presentedPage()
        val uuid = "0123abcd-0123-4567-89ab-0123456789ab"
        for (url in listOf("$session/m1/content?name=a&mime=image/png&x=1", "$session/m1/thumbnail?name=a&mime=image/png&version=$uuid",
                "$session/m1/content?name=a&mime=audio/mpeg&retry=01", "$session/m1/content?name=a&mime=image/png&project=$uuid", "$uuid/m1/content?name=a&mime=image/png"))
            assertEquals(url, 403, request("$PAGE/material/$url").statusCode)
        assertTrue(sent(HOST, "materialResource").isEmpty())
    }

    @Test
    fun fileResponsesServeOneByteRange() {
        val file = File.createTempFile("material", ".bin").apply { writeBytes(ByteArray(1000) { it.toByte() }) }
        fun range(header: String?) = MaterialServer.fileResponse(file, "audio/mpeg", header).let { it.statusCode to it.responseHeaders?.get("Content-Range") }
        assertEquals(200 to null, range(null))
        assertEquals(206 to "bytes 800-999/1000", range("bytes=-200"))
        assertEquals(206 to "bytes 500-999/1000", range("bytes=500-2000"))
        assertEquals(416, range("bytes=0-1,5-9").first)
        assertEquals(416, range("bytes=900-800").first)
        assertEquals(2, MaterialServer.fileResponse(file, "audio/mpeg", "bytes=998-").data.readBytes().size)
    }

    companion object {
        const val HOST = "whiteboard/html_host"
        const val PAGE = "https://whiteboard-html.invalid"
        const val WEBVIEW = "whiteboard/android_webview"
        const val CREATE = "dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_defaultConstructor"
    }
}
