/* Stand-in for a DataStore internal under the short name the code uses. Only the unreached kinds 4 and 5 of app.health.HealthSyncCoroutine (and SourceCallback's completion branch) use it: it compiles, nothing builds one. (the final state, with the error that ended the store) */
package w0

class m0_2(@JvmField val b: Throwable?) : v0_2()
