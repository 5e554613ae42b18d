/*
 * Checks the whiteboard/recording-capture channel and RecordingService together. A start carries a
 * 32-character hex owner and needs RECORD_AUDIO and a free session. It stays unanswered until the
 * test runs the foreground service that the plugin asked for. The session owner is shared static
 * state on `RecordingService.sessionTracker`, so one test's session would otherwise block the next
 * test.
 */
package recording

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import app.filereader.Reply
import com.nordato.whiteboard_app.MainActivity
import com.nordato.whiteboard_app.speech.RecordingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingCaptureTest {
    /**
     * This is a valid owner; "f" repeated 32 times serves as a second valid owner and "not-hex" as
     * an invalid one.
     */
    private val owner = "0123456789abcdef0123456789abcdef"
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val app = shadowOf(activity.application)

    @After
    fun freeTheSession() {
        // Clears the static session so that each test starts free.
        RecordingService.sessionTracker.owner = null
    }

    private fun call(method: String, args: Any?) = Reply().also {
        activity.flutterEngine.dartExecutor.invokeMethod("whiteboard/recording-capture", method, args, it)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the foreground service for the start that the plugin just asked for. */
    private fun runService() =
        Robolectric.buildService(RecordingService::class.java, app.nextStartedService).create().startCommand(0, 1)

    @Test
    fun recordingRunsAsAForegroundServiceUntilStopped() {
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        val start = call("start", mapOf("owner" to owner, "locale" to "en"))
        // The reply waits until the service has started.
        assertFalse(start.done)
        val service = runService()
        idle()
        assertTrue(start.done)
        assertNull(start.error)
        val notification = shadowOf(service.get()).lastForegroundNotification
        // The service must run in the foreground with this id and the title "Recording".
        assertEquals(574209, shadowOf(service.get()).lastForegroundNotificationId)
        assertEquals("Recording", notification.extras.getString("android.title"))

        // Stop replies at once and only asks the service to stop; the session is freed only when
        // the service is destroyed.
        assertTrue(call("stop", mapOf("owner" to owner)).done)
        assertEquals(RecordingService::class.java.name, app.nextStoppedService.component!!.className)
        service.destroy()
        idle()
        assertNull(RecordingService.sessionTracker.owner)
    }

    @Test
    fun startNeedsAnOwnerTheMicrophoneAndAFreeSession() {
        // Without an owner, or without the microphone permission, the start is unavailable; with
        // the permission, a malformed owner is reported as busy.
        assertEquals("recording_unavailable", call("start", emptyMap<String, Any>()).error)
        assertEquals("recording_unavailable", call("start", mapOf("owner" to owner)).error)
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("recording_busy", call("start", mapOf("owner" to "not-hex")).error)
        call("start", mapOf("owner" to owner))
        // Once a session is held, any other owner gets busy.
        assertEquals("recording_busy", call("start", mapOf("owner" to "f".repeat(32))).error)
        assertEquals("notImplemented", call("pause", mapOf("owner" to owner)).error)
    }

    @Test
    fun anEndedServiceFreesTheSessionAndADetachedEngineInterruptsTheStart() {
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        call("start", mapOf("owner" to owner))
        val service = runService()
        // Removing the task and destroying the service frees the session, so the next owner's
        // start is accepted and waits.
        service.get().onTaskRemoved(null)
        service.destroy()
        idle()
        val next = call("start", mapOf("owner" to "f".repeat(32)))
        assertFalse(next.done)
        // Destroying the activity detaches the engine, which answers the waiting start with
        // interrupted.
        controller.destroy()
        assertEquals("recording_interrupted", next.error)
    }

    @Test
    fun serviceRefusesAStartForAnOwnerThatDoesNotHoldTheSession() {
        // Uses -1 as a sentinel, so it shows whether the service reported through the "result"
        // receiver at all.
        var code = -1
        val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                code = resultCode
            }
        }
        val intent = Intent(activity, RecordingService::class.java).putExtra("owner", owner).putExtra("result", receiver)
        val service = Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1)
        idle()
        // No session was started, so the service reports 0, stops itself, and never enters the
        // foreground.
        assertEquals(0, code)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(shadowOf(service.get()).lastForegroundNotification)
    }
}
