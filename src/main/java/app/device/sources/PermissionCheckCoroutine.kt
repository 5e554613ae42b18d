/*
 * Permission queries and requests for a DeviceDataPlugin run as suspending extensions. One helper
 * walks paged record reads and emits each page's records. requestPermissions ends in one
 * completeHealthPermission status, or it launches the permission activity. collectStatuses reports
 * each supported source's status, the available sources and the stopped sources through a
 * MethodChannel.Result.
 */
package app.device.sources

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.nordato.whiteboard_app.device.HealthPermissionActivity
import io.flutter.plugin.common.MethodChannel
import androidx.health.connect.client.HealthConnectClient
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import app.billing.DeviceDataPlugin
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.ReadRecordsRequest

class PermissionCheckCoroutine {
    private suspend fun FlowCollector<List<*>>.readRecordPages(
        request: ReadRecordsRequest<Record>,
        client: HealthConnectClient
    ) {
        var currentRequest = request
        var current = client.readRecords(currentRequest)
        emit(current.records)

        // Each follow-up request copies every field of the previous one except the token. A page
        // whose token is null is still emitted, and it ends the loop.
        while (current.pageToken != null) {
            currentRequest = ReadRecordsRequest(
                recordType = currentRequest.recordType,
                timeRangeFilter = currentRequest.timeRangeFilter,
                dataOriginFilter = currentRequest.dataOriginFilter,
                ascendingOrder = currentRequest.ascendingOrder,
                pageSize = currentRequest.pageSize,
                pageToken = current.pageToken
            )
            current = client.readRecords(currentRequest)
            emit(current.records)
        }
    }

    suspend fun DeviceDataPlugin.requestPermissions(
        activity: Activity,
        result: MethodChannel.Result,
        source: String?
    ) {
        try {
            val required = permissions.getPermissionsFor(source)
            // An empty required set means there is nothing to ask for, so the request is reported
            // as unavailable.
            if (required.isEmpty()) {
                completeHealthPermission("unavailable")
                return
            }
            val granted = permissions.getGrantedPermissions()
            if (granted.containsAll(required)) {  // every required permission is already granted
                completeHealthPermission("authorized")
                return
            }

            val pendingRequest = pendingPermissionRequest
            // Unless the pending request still belongs to this exact result, compared by identity,
            // and the plugin is resumed, the request is completed as cancelled.
            if (pendingRequest?.second !== result || !resumed) {
                completeHealthPermission("cancelled")
                return
            }

            val binding = activityBinding
            // The bound activity must be the same Activity object that was passed in; a null
            // binding also cancels.
            if (binding?.activity !== activity) {
                completeHealthPermission("cancelled")
                return
            }
            // from here the permission activity handles the request
            val intent = Intent(
                activity,
                HealthPermissionActivity::class.java
            ).putStringArrayListExtra(
                "health.permissions.requested",
                ArrayList(required)
            )
            activity.startActivityForResult(
                intent,
                52717
            )
            // The activity result completes the request through onActivityResult.
            return
        } catch (e: CancellationException) {
            return
        } catch (e: Exception) {
            // reported as unavailable below
        }
        // This check is reached only after a caught non-cancellation exception.
        if (pendingPermissionRequest?.second === result) {
            completeHealthPermission("unavailable")
        }
    }

    suspend fun DeviceDataPlugin.collectStatuses(callback: MethodChannel.Result) {
        // LinkedHashMap keeps the order of supportedSources, and each source starts with its
        // getPermissionStatus value.
        val map = DeviceDataPlugin.supportedSources.associateWithTo(
            LinkedHashMap()
        ) { source ->
            permissionStatus(source)
        }
        if (isSourceSupported("health")) {
            // The health entry is replaced by the authorization status, and any failure while
            // reading that status reports unavailable instead.
            map["health"] = try {
                permissions.getAuthorizationStatus()
            } catch (e: Exception) {
                "unavailable"
            }
        }
        val available = Pair("availableSources", DeviceDataPlugin.supportedSources.filter(::isSourceSupported))
        val stopped = Pair("stoppedSources", DeviceDataPlugin.supportedSources.filter { source ->
            val preferences = context.getSharedPreferences("device-source-stops-v1", Context.MODE_PRIVATE)
            // A source counts as stopped only when its stop key is true in the private
            // preferences; a missing key defaults to false.
            preferences.getBoolean(sourceStopKey(source), false)
        })
        // The two list pairs are added to the per-source statuses as extra keys in a new map.
        callback.success(map + available + stopped)
    }
}
