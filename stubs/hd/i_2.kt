/* Stand-in for a kotlinx.coroutines flow operator under the short name the code uses. Only the unreached kind 4 of app.health.HealthSyncCoroutine uses it: it compiles, nothing reaches it. (a flow with a completion block) */
package hd

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class i_2(@JvmField val a: Any?, @JvmField val b: Any?) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = throw UnsupportedOperationException("stand-in")
}
