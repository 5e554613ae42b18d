/*
 * Turns a Flutter MethodChannel reply into a map for an EnvironmentNotifier, in one of two modes
 * chosen by kind. Mode 0 forwards a map reply only while its AuthorizationHandler is still the
 * current instance, still holds a contextId equal to method and is resumed; otherwise the notifier
 * is handed to SessionUtil.sendDisconnected. Any other kind forwards a reply only while
 * MediaHelper.currentContextId() equals method and the DeviceDataPlugin is resumed; otherwise the
 * notifier gets connected=false. notImplemented and error take the same fallback as a stale
 * success.
 */
package app.connectivity

import app.media.MediaHelper
import io.flutter.plugin.common.MethodChannel
import app.billing.DeviceDataPlugin
import app.whiteboard.EnvironmentNotifier

/**
 * kind 0: target is an AuthorizationHandler and argument the EnvironmentNotifier. Any other
 * kind: target is the notifier and argument a DeviceDataPlugin.
 */
class ConnectivityResult(val target: Any?, val method: String, val argument: Any?,
                         val kind: Int) : MethodChannel.Result {
    override fun success(methodResult: Any?) {
        when (kind) {
            0 -> {
                val data = argument as EnvironmentNotifier
                val connectionPlugin = target as AuthorizationHandler
                if (!((AuthorizationHandler.instanceRef?.get() === connectionPlugin)
                        && (connectionPlugin.contextId == method) && connectionPlugin.resumed
                        && methodResult is Map<*, *>)) {
                    SessionUtil.sendDisconnected(data)
                    return
                } else {
                    val status: Boolean
                    // Only a Boolean true counts as connected; a missing key, the string "true" or
                    // the number 1 all give false. A missing or non-String status becomes
                    // "unavailable", so a reply of {connected: true} is sent on as {connected:
                    // true, status: unavailable}.
                    status = methodResult.get("connected") == true
                    data.invoke(mapOf("connected" to status,
                            "status" to (methodResult.get("status") as? String ?: "unavailable")))
                }
            }
            else -> {
                val callback = target as EnvironmentNotifier
                val result: Map<*, *>
                result = if ((MediaHelper.currentContextId()) !=
                        method || !(argument as DeviceDataPlugin).resumed) {
                    mapOf("connected" to false)
                } else {
                    val methodResultMap: Map<*, *>? = methodResult as? Map<*, *>
                    if (methodResultMap != null) {
                        // Entries with non-String keys are dropped and the rest are copied in
                        // iteration order. Nothing is added, so a reply without a connected key is
                        // forwarded without one, e.g. {status: ok, 1: x} becomes {status: ok}.
                        val stringKeyed = ArrayList<Map.Entry<*, *>>()
                        for (entry in methodResultMap.entries) {
                            if (entry.key is String) {
                                stringKeyed.add(entry)
                            }
                        }
                        val capacity = stringKeyed.size
                        val keyValuePairs = LinkedHashMap<String, Any?>(if (capacity < 16) 16 else capacity)
                        for (entry in stringKeyed) {
                            keyValuePairs.put(entry.key as String, entry.value)
                        }
                        keyValuePairs
                    } else {
                        // A reply that is not a map counts as disconnected, the same as a stale
                        // context.
                        mapOf("connected" to false)
                    }
                }
                callback.invoke(result)
            }
        }
    }
    override fun notImplemented() {
        when (kind) {
            0 -> SessionUtil.sendDisconnected(argument as EnvironmentNotifier)
            else -> {
                (target as EnvironmentNotifier).invoke(mapOf("connected" to false))
                return
            }
        }
    }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        when (kind) {
            0 -> SessionUtil.sendDisconnected(argument as EnvironmentNotifier)
            else -> {
                (target as EnvironmentNotifier).invoke(mapOf("connected" to false))
                return
            }
        }
    }
}
