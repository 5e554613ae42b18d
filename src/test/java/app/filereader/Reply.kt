package app.filereader

import io.flutter.plugin.common.MethodChannel

/** What Dart would receive for one call: a value, an error code or notImplemented. */
class Reply : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var error: String? = null

    override fun success(result: Any?) {
        done = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        done = true
        error = errorCode
    }

    override fun notImplemented() = error("notImplemented", null, null)
}
