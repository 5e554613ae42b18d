/* Stand-in for a DataStore internal under the short name the code uses. Only the unreached kinds 4 and 5 of app.health.HealthSyncCoroutine (and SourceCallback's completion branch) use it: it compiles, nothing builds one. (an update message for the store's writer) */
package w0

import kotlinx.coroutines.CompletableDeferred
import kotlin.coroutines.CoroutineContext

class n0_2(
    @JvmField val a: suspend (Any?) -> Any?,
    @JvmField val b: CompletableDeferred<Any?>,
    @JvmField val c: v0_2,
    @JvmField val d: CoroutineContext,
)
