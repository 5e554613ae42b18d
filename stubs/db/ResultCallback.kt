/* Stand-in for an androidx.window internal (not served here) under the short name the code uses. Only the unreached default branch of app.health.HealthSyncCoroutine uses it: it compiles, nothing builds one. (the layout listener: it sends each value into the producer's channel) */
package db

import kotlinx.coroutines.channels.SendChannel

class ResultCallback(@JvmField val target: Any?, @JvmField val kind: Int) {
    fun accept(value: Any?) {
        (target as SendChannel<Any?>).trySend(value)
    }
}
