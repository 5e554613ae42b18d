/*
 * A Runnable whose kind selects what it does. Kinds 0 and 1 do nothing. Every other kind sends
 * "changed" with no arguments and no reply callback over the channel of the current PushPlugin
 * instance. The secondary constructor discards its argument and always builds kind 1.
 */
package thermal.events

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver
import com.google.android.gms.internal.play_billing.u1_2
import push.PushPlugin as ChangeNotifierPlugin

class ThermalNotifyTask(
    val kind: Int,
) : Runnable {

    constructor(owner: u1_2) : this(1)

    override fun run() {
        when (kind) {
            0 -> {
                // AlarmManagerSchedulerBroadcastReceiver's completion callback, which does nothing.
            }

            1 -> {
            }

            else -> {
                // Tells the Dart side that the watched state changed.
                val plugin = ChangeNotifierPlugin.instance?.get()
                // When no plugin instance is available, nothing is sent.
                if (plugin != null) {
                    plugin.channel.invokeMethod("changed", null, null)
                }
            }
        }
    }

    private fun reset() = Unit
}
