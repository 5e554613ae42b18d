/* Stand-in for a DataStore internal under the short name the code uses. Only the unreached kinds 4 and 5 of app.health.HealthSyncCoroutine (and SourceCallback's completion branch) use it: it compiles, nothing builds one. (a suspend block of the store's data flow, with an unknown body) */
package w0

import kotlin.coroutines.Continuation

class n_2(@JvmField val a: c0_2, completion: Continuation<*>?, @JvmField val kind: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(value: Any?): Any? = throw UnsupportedOperationException("stand-in")
}
