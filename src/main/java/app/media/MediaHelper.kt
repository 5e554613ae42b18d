package app.media

import app.billing.DeviceDataPlugin
import app.connectivity.AuthorizationHandler
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import json.JsonValues
import org.json.JSONObject

/**
 * The status map every device-data read answers with, and the steps the html host's device-context
 * request shares.
 */
object MediaHelper {
    /**
     * Echoes the query's source and operation, then the status and records; reason and nextOffset
     * appear only when given.
     */
    @JvmStatic
    fun buildStatusMap(
        q: Map<String, Any?>,
        status: String,
        records: List<Any?>? = null,
        reason: String? = null,
        nextOffset: Int? = null
    ): LinkedHashMap<String, Any?> = linkedMapOf(
        "source" to q["source"],
        "operation" to q["operation"],
        "status" to status,
        "records" to (records ?: emptyList<Any?>())
    ).apply {
        if (reason != null) put("reason", reason)
        if (nextOffset != null) put("nextOffset", nextOffset)
    }

    /**
     * The context id that the connected-apps handler holds, set by its configureContext method.
     */
    @JvmStatic
    fun currentContextId(): String? = AuthorizationHandler.instanceRef?.get()?.contextId

    /**
     * Answers a device-context request once: later calls find the flag false and do nothing. The
     * timeout is removed, and the stored point (or the fallback's value) goes to the resolver.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER", "UNCHECKED_CAST")
    fun completeOnce(
        state: Ref.BooleanRef,
        owner: DeviceDataPlugin,
        timeout: Ref.ObjectRef<Runnable?>,
        resolver: (Map<String, Any?>, String?) -> Unit,
        requestId: String,
        value: Ref.ObjectRef<Map<String, Any?>?>,
        fallback: () -> Any?,
        locality: String?
    ) {
        if (!state.element) return
        state.element = false
        timeout.element?.let(owner.mainHandler::removeCallbacks)
        resolver(value.element ?: fallback() as Map<String, Any?>, locality)
    }

    /**
     * Ends the plugin's pending read as "cancelled" if it is the one answered through this result.
     */
    @JvmStatic
    fun cancelIfPending(owner: DeviceDataPlugin, extra: Ref.ObjectRef<MethodChannel.Result?>) {
        val request = owner.pendingRequest ?: return
        if (request.result === extra.element) owner.finishRequest(request, buildStatusMap(request.parameters, "cancelled"))
    }

    /**
     * Nested objects become maps and arrays lists; JSON null becomes null.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun jsonObjectToMap(json: JSONObject): Map<String, Any?> = JsonValues.unwrap(json) as Map<String, Any?>
}
