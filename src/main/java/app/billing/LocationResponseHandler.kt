/*
 * Handles a location reading for one request. It validates the reading, rounds it to three
 * decimals, stores it in the shared value and then asks the owner for a reverse geocode of that
 * point. The reply goes through LocationCallback into LocalityResolver. A rejected reading calls
 * MediaHelper.completeOnce at once with null. All of these share the same state, timeout, value
 * and extra references, so LocationCallback can clear the stored point and the cancel paths can
 * reach the callback kept in extra.
 */
package app.billing

import app.media.MediaHelper
import app.platform.DefaultValueFactory
import app.whiteboard.EnvironmentReporter
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.time.Instant
import kotlin.jvm.internal.Ref

class LocationResponseHandler(
        val fallback: DefaultValueFactory,
        val requestId: String,
        val state: Ref.BooleanRef,
        val value: Ref.ObjectRef<Map<String, Any?>?>,
        val timeout: Ref.ObjectRef<Runnable?>,
        val extra: Ref.ObjectRef<MethodChannel.Result?>,
        val owner: DeviceDataPlugin,
        val resolver: EnvironmentReporter
) : (Map<*, *>) -> Unit {
    override fun invoke(response: Map<*, *>) {
        // now is read once, so the age check compares the observation with the moment this
        // response is handled.
        val now = Instant.now()
        val point = when {
            response["source"] != "location" || response["status"] != "ready" -> null
            else -> {
                val record = (response["records"] as? List<*>)?.firstOrNull() as? Map<*, *>
                val latitude = (record?.get("latitude") as? Number)?.toDouble()
                val longitude = (record?.get("longitude") as? Number)?.toDouble()
                val accuracy = (record?.get("horizontalAccuracyMeters") as? Number)?.toDouble()
                val observedAt =
                        (record?.get("timestamp") as? String)?.let {
                            runCatching { Instant.parse(it) }.getOrNull()
                        }
                // delta is positive for a reading in the past: observed 30 s before now gives 30 s
                // and is accepted, 70 s gives a rejection, and 3 s in the future gives -3 s and is
                // accepted.
                val delta = observedAt?.let { Duration.between(it, now) }
                // 只接受 WGS84、数值有效且观测时间在 60 秒前到 5 秒后之间的坐标
                if (
                        latitude == null ||
                                longitude == null ||
                                accuracy == null ||
                                observedAt == null ||
                                latitude !in -90.0..90.0 ||
                                longitude !in -180.0..180.0 ||
                                accuracy.isNaN() ||
                                accuracy.isInfinite() ||
                                accuracy < 0.0 ||
                                record?.get("coordinateSystem") != "WGS84" ||
                                delta == null ||
                                delta < Duration.ofSeconds(-5) ||
                                delta > Duration.ofSeconds(60)
                )
                        null
                else
                        mapOf(
                                "status" to "located",
                                "latitude" to Math.rint(latitude * 1_000.0) / 1_000.0,
                                "longitude" to Math.rint(longitude * 1_000.0) / 1_000.0,
                                "observedAt" to observedAt.toString()
                        )
            }
        }
        // The point is stored before branching, so a rejected reading leaves null in value.
        value.element = point
        if (point == null)
                MediaHelper.completeOnce(state, owner, timeout, resolver, requestId, value, fallback, null)
        else {
            // The geocode query reuses the rounded coordinates, not the raw ones.
            val query =
                    mapOf(
                            "operation" to "reverse_geocode",
                            "latitude" to point["latitude"],
                            "longitude" to point["longitude"]
                    )
            val locality =
                    LocalityResolver(
                            state = state,
                            owner = owner,
                            timeout = timeout,
                            resolver = resolver,
                            requestId = requestId,
                            value = value,
                            fallback = fallback
                    )
            val locationCallback =
                    LocationCallback(
                            state = state,
                            owner = owner,
                            requestId = requestId,
                            value = value,
                            onResolved = locality,
                            timeout = timeout,
                            resolver = resolver,
                            fallback = fallback
                    )
            // extra keeps the callback so that LocationRequestTask and RequestCancelAction can
            // pass it to cancelIfPending.
            extra.element = locationCallback
            owner.readSource(mapOf("source" to "location") + query, locationCallback, true)
        }
    }
}
