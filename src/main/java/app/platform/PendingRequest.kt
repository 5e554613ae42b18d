package app.platform

import android.util.Log

/**
 * The request handle the webview holders keep (nothing in the app reaches them); they call only its error
 * report. Device-data reads use DeviceDataPlugin.PendingRequest.
 */
class PendingRequest {
    /** Runs the task on the main thread. */
    fun post(task: Runnable) {
        android.os.Handler(android.os.Looper.getMainLooper()).post(task)
    }

    companion object {
        @JvmStatic
        fun reportError(error: Throwable) {
            Log.e("PendingRequest", "WebView callback failed", error)
        }
    }
}
