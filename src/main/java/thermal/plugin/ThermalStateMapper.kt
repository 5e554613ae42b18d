/*
 * Turns a PowerManager thermal status into one of four state names and sends it to the plugin's
 * event sink, but only while its generation still matches the plugin's.
 */
package thermal.plugin

import android.os.PowerManager
import java.util.Collections

class ThermalStateMapper(
    val expectedGeneration: Int,
    val plugin: ThermalPlugin,
) : (Int) -> Unit {

    override fun invoke(level: Int) {
        // Stops here if the listener is stale, meaning a cancel or a new listen happened after it
        // was created.
        if (expectedGeneration != plugin.generation) return

        // For example, MODERATE gives "fair" and SEVERE gives "serious". Any unlisted code gives
        // null, and nothing is sent.
        val state = when (level) {
            PowerManager.THERMAL_STATUS_NONE -> "nominal"
            PowerManager.THERMAL_STATUS_LIGHT,
            PowerManager.THERMAL_STATUS_MODERATE,
            -> "fair"

            PowerManager.THERMAL_STATUS_SEVERE -> "serious"
            PowerManager.THERMAL_STATUS_CRITICAL,
            PowerManager.THERMAL_STATUS_EMERGENCY,
            PowerManager.THERMAL_STATUS_SHUTDOWN,
            -> "critical"

            else -> null
        } ?: return

        // Does nothing when the sink was cleared by onCancel. Otherwise it sends a copy of the
        // metadata with "state" added last, for example {appVersion, appBuild, state=fair},
        // leaving plugin.metadata unchanged.
        plugin.eventSink?.success(
            if (plugin.metadata.isEmpty()) {
                Collections.singletonMap("state", state)
            } else {
                LinkedHashMap(plugin.metadata).apply {
                    put("state", state)
                }
            },
        )
    }

}
