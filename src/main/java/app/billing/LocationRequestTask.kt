/*
 * Holds two Runnables that end or send a request. LocationRequestTask ends a location request with
 * a null locality and then hands the channel result kept in extra to cancelIfPending.
 * MaterialResourceRequestTask sends one "materialResource" call over the server's channel and
 * settles its future through ResultCallback, or directly with null when the call is skipped.
 */
package app.billing

import app.callback.ResultCallback
import app.media.MediaHelper
import app.platform.DefaultValueFactory
import app.whiteboard.EnvironmentReporter
import app.whiteboard.MaterialServer
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref

class LocationRequestTask(
    val fallback: DefaultValueFactory,
    val requestId: String,
    val state: Ref.BooleanRef,
    val timeout: Ref.ObjectRef<Runnable?>,
    val value: Ref.ObjectRef<Map<String, Any?>?>,
    val extra: Ref.ObjectRef<MethodChannel.Result?>,
    val owner: DeviceDataPlugin,
    val resolver: EnvironmentReporter
) : Runnable {
    override fun run() {
        // Completion with a null locality runs before cancelIfPending, so the shared state is
        // settled before the stored channel result is handled.
        MediaHelper.completeOnce(
            state,
            owner,
            timeout,
            resolver,
            requestId,
            value,
            fallback,
            null
        )
        MediaHelper.cancelIfPending(owner, extra)
    }
}

/**
 * Carries the fields of one material request; videoProjectId, videoVersionId and mimeType are
 * optional.
 */
class MaterialResourceRequestTask(
    val server: MaterialServer,
    val requestId: String,
    val future: CompletableFuture<Any?>,
    val materialId: String,
    val operation: String,
    val videoProjectId: String?,
    val videoVersionId: String?,
    val mimeType: String?
) : Runnable {
    override fun run() {
        // If the server is closed or this request no longer waits, the future gets null and
        // nothing is sent over the channel.
        if (server.closed) {
            future.complete(null)
            return
        }
        // A requestId missing from pendingRequests means no caller waits for the answer, so no
        // channel call is made.
        if (!server.pendingRequests.containsKey(requestId)) {
            future.complete(null)
            return
        }

        // The five fixed keys go in first and keep their order. Optional keys are added only when
        // non-null, so the receiver sees them absent rather than null.
        server.channel.invokeMethod(
            "materialResource",
            linkedMapOf<String, Any?>(
                "instance" to server.instanceId,
                "token" to server.token,
                "requestId" to requestId,
                "materialId" to materialId,
                "operation" to operation
            ).apply {
                if (videoProjectId != null) {
                    put("videoProjectId", videoProjectId)
                }
                if (videoVersionId != null) {
                    put("videoVersionId", videoVersionId)
                }
                if (mimeType != null) {
                    put("mimeType", mimeType)
                }
            },
            ResultCallback(
                future,
                server
            )
        )
    }
}
