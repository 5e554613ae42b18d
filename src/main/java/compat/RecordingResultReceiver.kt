package compat

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import recording.RecordingCapturePlugin

/**
 * Hears RecordingService for one start of [owner] on the main thread: 1 answers the pending start,
 * 0 ends the session as unavailable, 2 (the service ended) as interrupted.
 */
class RecordingResultReceiver(
    val plugin: RecordingCapturePlugin,
    val owner: String,
    handler: Handler
) : ResultReceiver(handler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        if (resultCode == 1) {
            if (plugin.sessionId != owner) return
            val result = plugin.pendingResult
            plugin.pendingResult = null
            result?.success(null)
        } else {
            plugin.endRecordingSession(owner, resultCode == 0)
        }
    }
}
