/* Stand-in for a DataStore internal under the short name the code uses. Only the unreached kinds 4 and 5 of app.health.HealthSyncCoroutine (and SourceCallback's completion branch) use it: it compiles, nothing builds one. (the store: its scope, state cache, storage connection and writer) */
package w0

import java.io.Closeable
import kotlin.coroutines.CoroutineContext

abstract class c0_2 {
    abstract val c: Scope
    abstract val h: Cache
    abstract val cache: Cache
    abstract val connection: Lazy<Closeable>
    abstract val l: Actor

    interface Scope { fun b(): CoroutineContext }

    interface Cache {
        val b: Any
        fun e(): v0_2
        fun tryUpdate(state: v0_2): v0_2
    }

    interface Actor {
        val a: Any
        val c: Any
        val d: Any
        suspend fun b(message: Any?)
    }
}
