/*
 * Runs a device-data query and an import reply as Runnables. QueryRunnable picks a reader by
 * source, turns exceptions into status maps and posts the result to the main handler for
 * finishRequest. ReceivedFilesTask reports the received paths through a channel result, or, when
 * the session is disposed, deletes their directories and replies null.
 */
package app.billing

import android.os.CancellationSignal
import io.flutter.plugin.common.MethodChannel
import app.media.MediaHelper
import app.billing.DeviceDataPlugin.PendingRequest
import app.filereader.WhiteboardImportPlugin
import java.io.File
import kotlin.jvm.internal.Ref

class QueryRunnable(
    val source: String,
    val owner: DeviceDataPlugin,
    val request: PendingRequest,
    val parameters: LinkedHashMap<String, Any?>,
    val localityOnly: Boolean
) : Runnable {
    override fun run() {
        val plugin = owner
        // The cancellationToken must be a CancellationSignal. Any other type throws
        // ClassCastException before the query starts.
        val signal = request.cancellationToken as CancellationSignal

        val result =
            try {
                // An unknown source does no work and reports "unavailable".
                when (source) {
                    "location" ->
                        plugin.geocode(parameters, localityOnly)

                    "contacts" ->
                        CalendarContactsQuery(
                            plugin.context.contentResolver,
                            signal
                        ).readContacts(parameters)

                    "event" ->
                        CalendarContactsQuery(
                            plugin.context.contentResolver,
                            signal
                        ).readCalendars(parameters)

                    else ->
                        MediaHelper.buildStatusMap(
                            parameters,
                            "unavailable"
                        )
                }
            } catch (e: SecurityException) {
                // SecurityException is caught first and becomes "permission_required". Any other
                // exception becomes "cancelled" when the signal was cancelled, otherwise "failed".
                MediaHelper.buildStatusMap(
                    parameters,
                    "permission_required"
                )
            } catch (e: Exception) {
                MediaHelper.buildStatusMap(
                    parameters,
                    if (signal.isCanceled) "cancelled" else "failed"
                )
            }

        // finishRequest is posted to the main handler rather than called on the thread that ran
        // the query.
        plugin.mainHandler.post {
            plugin.finishRequest(request, result)
        }
    }
}

class ReceivedFilesTask(
    val session: WhiteboardImportPlugin,
    val paths: ArrayList<String>,
    val callback: MethodChannel.Result,
    val received: Boolean,
    val failed: Ref.BooleanRef
) : Runnable {
    override fun run() {
        if (session.disposed) {
            // 会话已取消：删除各文件所在目录，只回传 null
            for (path in paths) {
                // Each path's whole parent directory is deleted. A path without a parent is
                // skipped.
                File(path).parentFile?.deleteRecursively()
            }
            callback.success(null)
        } else {
            // failed is read when this runs, so it reflects changes made to the shared reference
            // up to then.
            callback.success(
                mapOf(
                    "received" to received,
                    "paths" to paths,
                    "failed" to failed.element
                )
            )
        }
    }
}
