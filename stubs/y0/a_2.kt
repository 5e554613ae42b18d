/* Stand-in for an androidx.window internal (not served here) under the short name the code uses. Only the unreached default branch of app.health.HealthSyncCoroutine uses it: it compiles, nothing builds one. (the block that unregisters a layout listener, with an unknown body) */
package y0

class a_2(@JvmField val kind: Int, @JvmField val a: Any?, @JvmField val b: Any?) : () -> Unit {
    override fun invoke() = throw UnsupportedOperationException("stand-in")
}
