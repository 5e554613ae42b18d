/* Stand-in for a kotlinx.coroutines flow operator under the short name the code uses. Only the unreached kind 4 of app.health.HealthSyncCoroutine uses it: it compiles, nothing reaches it. (a state flow) */
package hd

interface s_2
