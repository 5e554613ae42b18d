/*
 * Serves a method channel and a thermal-state event channel for Dart. onListen drops any earlier
 * subscription and sends the current status at once. It then registers a PowerManager listener on
 * the main executor, and each listener checks a generation number so callbacks from a replaced
 * subscription are dropped. Each event carries the state string together with the app version
 * metadata gathered at attach time.
 */
package thermal.plugin

import android.os.Build
import android.os.PowerManager
import app.channel.ChannelHandler as PluginCallHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executor

class ThermalPlugin : FlutterPlugin, EventChannel.StreamHandler {

    lateinit var methods: MethodChannel
    lateinit var events: EventChannel
    lateinit var power: PowerManager
    /**
     * Built once at attach. A null versionName becomes an empty string.
     */
    lateinit var metadata: Map<String, String>
    var eventSink: EventChannel.EventSink? = null
    var cancelListener: (() -> Unit)? = null

    // Bumped on every listen and cancel so callbacks from an earlier listener are dropped.
    var generation: Int = 0
    lateinit var executor: Executor

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val messenger = binding.binaryMessenger
        val context = binding.applicationContext
        val packageInfo =
            context.packageManager.getPackageInfo(context.packageName, 0)
        metadata = mapOf(
            "appVersion" to packageInfo.versionName.orEmpty(),
            "appBuild" to packageInfo.longVersionCode.toString(),
        )
        // Thermal callbacks run on the main thread, where the event sink is used.
        executor = context.mainExecutor
        // Throws at attach if the power service is unavailable.
        power = context.getSystemService(PowerManager::class.java)!!
        methods = MethodChannel(messenger, "whiteboard/presentation").also { channel ->
            channel.setMethodCallHandler(PluginCallHandler(this, 3))
        }
        events = EventChannel(messenger, "whiteboard/thermal_state").also { channel ->
            channel.setStreamHandler(this)
        }
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        // Clears any previous subscription first, so at most one system listener is registered.
        onCancel(null)

        // The thermal status API needs Android 10.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // On older devices the stream closes immediately without sending events.
            sink.endOfStream()
            return
        }

        // For example, if generation is 4, onCancel makes it 5 and this makes it 6, and the new
        // mapper only accepts 6.
        val currentGeneration = ++generation
        eventSink = sink
        val manager = power
        val targetExecutor = executor
        val listener = ThermalStateMapper(currentGeneration, this)
        // The current status is sent immediately, so Dart gets a value before the first change.
        listener(manager.currentThermalStatus)

        val statusListener = PowerManager.OnThermalStatusChangedListener { status ->
            listener(status)
        }
        manager.addThermalStatusListener(targetExecutor, statusListener)
        // The closure keeps this exact listener, so onCancel removes the one that was registered.
        cancelListener = {
            manager.removeThermalStatusListener(statusListener)
        }
    }

    override fun onCancel(arguments: Any?) {
        // The bump makes mappers from earlier subscriptions ignore callbacks already queued on the
        // executor.
        generation += 1
        eventSink = null
        cancelListener?.invoke()
        cancelListener = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        onCancel(null)
        events.setStreamHandler(null)
        methods.setMethodCallHandler(null)
    }

}
