/*
 * Checks that the recording-capture start call on MainActivity's engine releases its session owner
 * when the system refuses to start the foreground service. The plugin's context is replaced by a
 * wrapper whose startForegroundService throws, and a start is sent as Dart would send it. The real
 * context is then restored and a second owner tries to start.
 */
package bridge

import android.Manifest
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import com.nordato.whiteboard_app.MainActivity
import com.nordato.whiteboard_app.speech.RecordingService
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import recording.RecordingCapturePlugin

/** Rules of the bridge's branches that the other tests do not reach. */
@RunWith(RobolectricTestRunner::class)
class WebViewBridgeTest {
    /**
     * Keeps the last answer. It stays pending until the channel replies, and error codes are
     * stored in place of a result.
     */
    private class Reply : MethodChannel.Result {
        var value: Any? = "pending"
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = errorCode }
        override fun notImplemented() { value = "notImplemented" }
    }

    /**
     * Clears the process-wide session owner, so an owner left set by one test cannot block the
     * next.
     */
    @After
    fun freeRecordingSession() {
        RecordingService.sessionTracker.owner = null
    }

    @Test
    fun recordingStartThatTheSystemRefusesFreesTheOwner() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val plugin = activity.flutterEngine.get(RecordingCapturePlugin::class.java) as RecordingCapturePlugin
        plugin.context = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent): ComponentName? =
                throw IllegalStateException("foreground start not allowed")
        }
        val dart = activity.flutterEngine.dartExecutor
        fun start(owner: String) =
            Reply().also { dart.invokeMethod("whiteboard/recording-capture", "start", mapOf("owner" to owner), it) }

        // The refused start answers recording_unavailable. A different owner then reaches a
        // recorded service start, and its reply is still pending.
        assertEquals("recording_unavailable", start("a".repeat(32)).value)
        plugin.context = app
        assertEquals("pending", start("b".repeat(32)).value)
        assertNotNull(shadowOf(app).nextStartedService)
    }
}
