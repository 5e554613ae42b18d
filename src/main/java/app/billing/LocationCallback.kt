/*
 * Receives the channel result of the reverse-geocode read and routes it. A success that arrives
 * while the shared flag is set and the request is still current goes to onResolved, and every
 * other outcome passes null to MediaHelper.completeOnce.
 */
package app.billing

import app.media.MediaHelper
import app.platform.DefaultValueFactory
import app.whiteboard.EnvironmentReporter
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

class LocationCallback(
    val state: Ref.BooleanRef,
    val owner: DeviceDataPlugin,
    val requestId: String,
    val value: Ref.ObjectRef<Map<String, Any?>?>,
    val onResolved: (Map<*, *>) -> Unit,
    val timeout: Ref.ObjectRef<Runnable?>,
    val resolver: EnvironmentReporter,
    val fallback: DefaultValueFactory
) : MethodChannel.Result {
    override fun success(result: Any?) {
        // A cleared flag means the request was already settled or cancelled, so late results are
        // dropped here.
        if (!state.element) return

        // If the owner is not resumed or the current context id no longer equals requestId, the
        // stored point is cleared before completing with null.
        if (!owner.resumed || MediaHelper.currentContextId() != requestId) {
            value.element = null
            MediaHelper.completeOnce(state, owner, timeout, resolver, requestId, value, fallback, null)
        } else {
            // A result that is not a map becomes an empty map, so the callback still runs.
            onResolved(
                result as? Map<*, *> ?: emptyMap<String, Any?>()
            )
        }
    }

    override fun notImplemented() {
        MediaHelper.completeOnce(state, owner, timeout, resolver, requestId, value, fallback, null)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        MediaHelper.completeOnce(state, owner, timeout, resolver, requestId, value, fallback, null)
    }
}
