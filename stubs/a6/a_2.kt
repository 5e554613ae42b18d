/* Stand-in for an androidx.window internal (not served here) under the short name the code uses. Only the unreached default branch of app.health.HealthSyncCoroutine uses it: it compiles, nothing builds one. (the window backend: registers a layout listener) */
package a6

import android.app.Activity
import java.util.concurrent.Executor

interface a_2 {
    fun b(activity: Activity, executor: Executor, listener: Any)
}
