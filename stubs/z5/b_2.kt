/* Stand-in for an androidx.window internal (not served here) under the short name the code uses. Only the unreached default branch of app.health.HealthSyncCoroutine uses it: it compiles, nothing builds one. (the window info tracker) */
package z5

abstract class b_2 {
    abstract val b: Any
}
