/*
 * Turns a reverse-geocode reply map into a locality string and passes it, or null, to
 * MediaHelper.completeOnce together with the shared request state.
 */
package app.billing

import app.media.MediaHelper
import app.platform.DefaultValueFactory
import app.whiteboard.EnvironmentReporter
import kotlin.jvm.internal.Ref

class LocalityResolver(
    val state: Ref.BooleanRef,
    val owner: DeviceDataPlugin,
    val timeout: Ref.ObjectRef<Runnable?>,
    val resolver: EnvironmentReporter,
    val requestId: String,
    val value: Ref.ObjectRef<Map<String, Any?>?>,
    val fallback: DefaultValueFactory
) : (Map<*, *>) -> Unit {
    override fun invoke(response: Map<*, *>) {
        // A locality is kept only when source is "location", status is "ready", and the first
        // record's "locality" is a String whose trimmed length is 1 to 80, e.g. "  Paris " gives
        // "Paris", while a blank string or a number gives null.
        val locality =
            if (
                response["source"] == "location" &&
                response["status"] == "ready"
            ) {
                ((response["records"] as? List<*>)?.firstOrNull() as? Map<*, *>)
                    ?.get("locality")
                    ?.let { it as? String }
                    ?.trim()
                    ?.takeIf { it.length in 1..80 }
            } else {
                null
            }
        MediaHelper.completeOnce(state, owner, timeout, resolver, requestId, value, fallback, locality)
    }
}
