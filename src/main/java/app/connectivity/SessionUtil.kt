package app.connectivity

import android.net.Uri

/** Small helpers of the connected apps and the page bridge. */
object SessionUtil {
    /** Tells the page that the connection could not be made. */
    @JvmStatic
    fun sendDisconnected(notifier: (Map<String, Any?>) -> Unit) =
        notifier(mapOf("connected" to false, "status" to "unavailable"))

    /** Tells the page that its connection request was not passed on. */
    @JvmStatic
    fun cancel(notifier: (Map<String, Any?>) -> Unit) =
        notifier(mapOf("connected" to false, "status" to "cancelled"))

    /** `scheme://host[:port]` in lower case, without the scheme's default port. */
    @JvmStatic
    fun toOriginString(uri: Uri): String {
        val scheme = uri.scheme!!.lowercase()
        val port = uri.port.takeIf { it != -1 && it != (if (scheme == "https") 443 else 80) }
        return "$scheme://${uri.host!!.lowercase()}" + (if (port != null) ":$port" else "")
    }
}
