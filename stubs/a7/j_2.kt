/* Stand-in for a kotlinx.coroutines flow operator under the short name the code uses. Only the unreached kind 4 of app.health.HealthSyncCoroutine uses it: it compiles, nothing reaches it. (a mapped flow) */
package a7

class j_2(@JvmField val a: Any?, @JvmField val kind: Int)
