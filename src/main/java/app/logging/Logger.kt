package app.logging

import android.util.Log

/**
 * Warnings of the device readers, under one tag.
 */
object Logger {
    @JvmStatic
    fun log(message: String) {
        Log.w("DeviceData", message)
    }
}
