/* Stand-in for a DataStore internal under the short name the code uses. Only the unreached kinds 4 and 5 of app.health.HealthSyncCoroutine (and SourceCallback's completion branch) use it: it compiles, nothing builds one. (a state holding data) */
package w0

class d_2(@JvmField val b: Any?) : v0_2()
