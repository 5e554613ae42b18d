/* Stand-in for a kotlinx.coroutines flow operator under the short name the code uses. Only the unreached kind 4 of app.health.HealthSyncCoroutine uses it: it compiles, nothing reaches it. (an operator over an upstream flow, chosen by kind) */
package ha

class a_2(@JvmField val kind: Int, @JvmField val a: Any?, @JvmField val b: Any?)
