/*
 * Checks the whiteboard/thermal_state event stream that MainActivity's engine exposes.
 * PowerManager thermal status changes, driven through Robolectric's shadow, arrive as maps holding
 * the app metadata from the whiteboard/presentation appMetadata call plus a state name. Listening
 * first reports the status in effect at that moment, then each change, until the stream is
 * cancelled.
 */
package com.nordato.whiteboard_app

import android.os.Looper
import android.os.PowerManager
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Thermal state events and app metadata. */
@RunWith(RobolectricTestRunner::class)
class ThermalPluginTest {
    private val power = RuntimeEnvironment.getApplication().getSystemService(PowerManager::class.java)!!

    /**
     * Collects every event in order. Errors and end of stream are kept as marker strings, so they
     * would show up in the comparisons.
     */
    private class Sink : EventChannel.EventSink {
        val events = ArrayList<Any?>()
        override fun success(event: Any?) { events.add(event) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add(errorCode) }
        override fun endOfStream() { events.add("end") }
    }

    /**
     * Sets each status in turn, then runs the main looper once so that the posted events are
     * delivered.
     */
    private fun emit(vararg statuses: Int) {
        statuses.forEach { shadowOf(power).setCurrentThermalStatus(it) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun thermalStateEventsCarryTheAppMetadata() {
        // This is set before launch, so the first event, sent on listen, reports MODERATE as fair;
        // SEVERE then gives serious.
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE)
        val dart = launch().flutterEngine.dartExecutor
        var metadata: Any? = null
        dart.invokeMethod("whiteboard/presentation", "appMetadata", null, object : MethodChannel.Result {
            override fun success(result: Any?) { metadata = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
        // The metadata holds exactly appVersion and appBuild, and each expected event is that map
        // with a state added.
        assertEquals(setOf("appVersion", "appBuild"), (metadata as Map<*, *>).keys)
        val sink = Sink()
        dart.listen("whiteboard/thermal_state", null, sink)
        emit(PowerManager.THERMAL_STATUS_SEVERE)
        @Suppress("UNCHECKED_CAST")
        val expected = listOf("fair", "serious").map { (metadata as Map<String, Any?>) + ("state" to it) }
        assertEquals(expected, sink.events)
    }

    @Test
    fun statusesMapToFourStatesAndNothingComesAfterCancel() {
        val dart = launch().flutterEngine.dartExecutor
        val sink = Sink()
        dart.listen("whiteboard/thermal_state", null, sink)
        // Four events arrive. The status in effect on listen gives nominal, LIGHT gives fair, and
        // CRITICAL and SHUTDOWN both give critical. The NONE set after cancel produces nothing.
        emit(PowerManager.THERMAL_STATUS_LIGHT, PowerManager.THERMAL_STATUS_CRITICAL, PowerManager.THERMAL_STATUS_SHUTDOWN)
        dart.cancel("whiteboard/thermal_state", null)
        emit(PowerManager.THERMAL_STATUS_NONE)
        assertEquals(listOf("nominal", "fair", "critical", "critical"), sink.events.map { (it as Map<*, *>)["state"] })
    }
}
