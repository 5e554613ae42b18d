/* Stand-in for a DataStore internal under the short name the code uses. Only the unreached kinds 4 and 5 of app.health.HealthSyncCoroutine (and SourceCallback's completion branch) use it: it compiles, nothing builds one. (a state holding a read failure) */
package w0

class o0_2(@JvmField val b: Throwable) : v0_2()
