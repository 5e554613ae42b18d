/*
 * Collects sensor readings for one pending request. Each kept event becomes a map with a
 * wall-clock timestamp and either a heading or raw values with a unit. The batch goes to
 * finishRequest after the first sample when windowSeconds is 0, or once 200 samples exist. An
 * event is dropped if its request is no longer the owner's pendingRequest, or if it arrives less
 * than intervalSeconds after the last kept one. lastTimestamp and samples are shared references.
 */
package app.billing

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import app.media.MediaHelper
import app.billing.DeviceDataPlugin.PendingRequest
import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlin.math.abs

class SensorListener(
    val owner: DeviceDataPlugin,
    val expectedRequest: PendingRequest,
    val lastTimestamp: Ref.LongRef,
    val intervalSeconds: Double,
    val sensor: Sensor,
    val operation: Any?,
    val sensorType: Int,
    val samples: ArrayList<Any?>,
    val windowSeconds: Double
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        val plugin = owner
        val request = plugin.pendingRequest
        val current = expectedRequest

        val parameters =
            current.parameters as LinkedHashMap<String, Any?>

        // An identity check, so a listener still registered after its request was finished or
        // replaced adds nothing.
        if (request !== current) return

        val last = lastTimestamp.element
        // intervalSeconds is converted to nanoseconds to match event.timestamp, e.g. 0.1 gives
        // 100,000,000. Long.MIN_VALUE marks that no event has been kept yet, so the first event
        // always passes.
        val minimumInterval =
            (intervalSeconds * 1e9).toLong()

        if (
            last != Long.MIN_VALUE &&
            event.timestamp - last < minimumInterval
        ) {
            return
        }

        // NaN and infinite values fail this check and end the request with "invalid_sensor_value".
        if (!event.values.all { abs(it) <= Float.MAX_VALUE }) {
            plugin.finishRequest(
                current,
                MediaHelper.buildStatusMap(
                    parameters,
                    "unavailable",
                    null,
                    "invalid_sensor_value"
                )
            )

            return
        }

        // Only kept events move the interval baseline, so dropped events do not push it forward.
        lastTimestamp.element = event.timestamp

        // 事件时间戳基于开机时钟，换算成墙上时间
        val currentTimeMillis = System.currentTimeMillis()
        // The event's offset from the boot-time clock is added to the current wall time. For
        // example, an event 5,000,000 ns older than elapsedRealtimeNanos maps to currentTimeMillis
        // minus 5 ms, and integer division truncates sub-millisecond parts.
        val timestamp =
            Instant.ofEpochMilli(
                (event.timestamp - SystemClock.elapsedRealtimeNanos()) / 1_000_000 +
                    currentTimeMillis
            ).toString()

        val map = linkedMapOf<String, Any?>(
            "timestamp" to
                timestamp,
            "sdk" to
                "android.hardware.SensorManager",
            "sensor" to
                sensor.name,
            "accuracy" to event.accuracy
        )

        // The azimuth from getOrientation lies in -π..π radians. It is converted to degrees and
        // shifted into 0..360, e.g. -90 becomes 270 and 180 stays 180.
        if (operation == "heading") {
            val rotationMatrix = FloatArray(9)
            val orientation = FloatArray(3)
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            SensorManager.getOrientation(rotationMatrix, orientation)
            map["magneticHeadingDegrees"] =
                (Math.toDegrees(orientation[0].toDouble()) + 360) % 360
        } else {
            map["values"] =
                event.values.map {
                    it.toDouble()
                }

            if (
                operation == "device_motion"
            ) {
                // referenceFrame is copied from the request parameters, or "arbitrary" when it is
                // missing or not a String.
                map["referenceFrame"] =
                    parameters["referenceFrame"]
                        as? String
                        ?: "arbitrary"
            }

            // Any sensor type other than the three listed is labelled "rotation_vector".
            map["unit"] =
                when (sensorType) {
                    Sensor.TYPE_ACCELEROMETER ->
                        "m/s\u00b2"

                    Sensor.TYPE_MAGNETIC_FIELD ->
                        "\u00b5T"

                    Sensor.TYPE_GYROSCOPE ->
                        "rad/s"

                    else ->
                        "rotation_vector"
                }
        }

        samples.add(map)

        if (
            windowSeconds == 0.0 ||
            samples.size >= 200
        ) {
            plugin.finishRequest(
                current,
                MediaHelper.buildStatusMap(
                    parameters,
                    "ready",
                    samples
                )
            )
        }
    }

    override fun onAccuracyChanged(
        sensor: Sensor?,
        accuracy: Int
    ) = Unit
}
