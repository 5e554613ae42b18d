package util

import android.util.Log

/** Logs a rejected argument or a broken state; the caller then gives up with null. */
object ErrorLog {
    private const val TAG = "TypefaceCompatBase"

    @JvmStatic
    fun argumentError(message: String) {
        Log.e(TAG, message)
    }

    @JvmStatic
    fun stateError(message: String) {
        Log.e(TAG, message)
    }
}
