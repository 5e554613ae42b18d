package app.connectivity

import android.content.Intent
import android.os.Looper
import app.calendar.Reply
import com.nordato.whiteboard_app.MainActivity
import io.flutter.plugin.common.MethodCall
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's device-connect request for a connected app: Dart's `openConnections` reply reaches the page. */
@RunWith(RobolectricTestRunner::class)
class ConnectivityRelayTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
    private val dart = activity.flutterEngine.dartExecutor
    private val context = "0123456789abcdef0123456789abcdef"
    private val asked = ArrayList<Any?>()

    @Before
    fun presentPage() {
        dart.sendMessage("dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_defaultConstructor", listOf(7)) {}
        dart.invokeMethod("flutter/platform_views", "create", mapOf("id" to 0, "viewType" to "plugins.flutter.io/webview", "params" to 7), Reply())
        dart.invokeMethod(CONNECTED_APPS, "configureContext", mapOf("contextId" to context), Reply())
        dart.invokeMethod(HOST, "present", mapOf("instance" to "i1", "token" to "t1", "webViewIdentifier" to 7,
            "frame" to mapOf("x" to 0, "y" to 0, "width" to 300, "height" to 200), "source" to "<p>Hi</p>", "libraries" to listOf<String>(),
            "holes" to emptyList<Any>(), "visible" to true, "interactive" to true), Reply())
        // The page loads and reports it finished.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun answer(reply: (io.flutter.plugin.common.MethodChannel.Result) -> Unit) =
        dart.setDartMethodCallHandler(CONNECTED_APPS) { call, result -> asked.add(call.arguments); reply(result) }

    private fun connect(requestId: String): Any? {
        val payload = JSONObject(mapOf("type" to "whiteboard:device-connect", "source" to "outlook", "requestId" to requestId)).toString()
        return Reply().also { dart.invokeMethod(HOST, "data", mapOf("instance" to "i1", "token" to "t1", "payload" to payload), it) }.values.single()
    }

    private fun environment() = dart.calls.filter { it.channel == HOST }.map { it.message as MethodCall }
        .filter { it.method == "environment" }.map { (it.arguments as Map<*, *>)["value"] }

    private fun page(requestId: String, connected: Boolean, status: String) =
        mapOf("connected" to connected, "status" to status, "requestId" to requestId, "appleDeviceConnection" to true)

    @Test
    fun openConnectionsReplyReachesThePage() {
        answer { it.success(mapOf("connected" to true, "status" to "connected", "extra" to 1)) }
        assertEquals(true, connect("r1"))
        assertEquals(listOf(mapOf("contextId" to context, "source" to "outlook")), asked)
        assertEquals(listOf(page("r1", true, "connected")), environment())
    }

    @Test
    fun failedOrStaleRequestsReportNotConnected() {
        answer { it.error("boom", null, null) }
        connect("r1")
        answer { it.success("yes") }
        connect("r2")
        // Another context configured after the page was presented: Dart is not asked.
        dart.invokeMethod(CONNECTED_APPS, "configureContext", mapOf("contextId" to "f".repeat(32)), Reply())
        connect("r3")
        assertEquals(2, asked.size)
        assertEquals(listOf(page("r1", false, "unavailable"), page("r2", false, "unavailable")), environment())
    }

    companion object {
        const val HOST = "whiteboard/html_host"
        const val CONNECTED_APPS = "whiteboard/connected-apps"
    }
}
