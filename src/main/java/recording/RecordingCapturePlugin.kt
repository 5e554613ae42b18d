/*
 * Tracks one recording session and its pending Flutter reply. When the session is interrupted or
 * unavailable, it ends the session with an error code and stops RecordingService. activity is held
 * only while attached, and is cleared across configuration changes until reattached.
 */
package recording

import android.app.Activity
import android.content.Context
import android.content.Intent
import bridge.WebViewBridge as CallbackDispatcher
import com.nordato.whiteboard_app.speech.RecordingService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel

class RecordingCapturePlugin : FlutterPlugin, ActivityAware {
    lateinit var channel: MethodChannel
    lateinit var context: Context
    var activity: Activity? = null
    var sessionId: String? = null
    var pendingResult: MethodChannel.Result? = null

    /**
     * A mismatched or already-ended id returns early, so a repeated call for the same session does
     * nothing. The fields are cleared before replying, so the pending result is answered at most
     * once.
     */
    fun endRecordingSession(sessionId: String, unavailable: Boolean) {
        if (this.sessionId != sessionId) {
            return
        }
        this.sessionId = null
        val result = this.pendingResult
        this.pendingResult = null
        result?.error(
            if (unavailable) "recording_unavailable" else "recording_interrupted",
            null, null
        )
        // The service is stopped only when its tracker reports this id as the active session.
        if (RecordingService.sessionTracker.isActiveSession(sessionId)) {
            context.stopService(Intent(context, RecordingService::class.java))
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "whiteboard/recording-capture")
        channel.setMethodCallHandler(CallbackDispatcher(this, 24))
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // An open session is ended as interrupted, so its pending caller gets an error before the
        // handler is removed.
        sessionId?.let { id -> endRecordingSession(id, false) }
        channel.setMethodCallHandler(null)
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }
}
