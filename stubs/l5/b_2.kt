/* Stand-in for an androidx.window internal (not served here) under the short name the code uses. Only the unreached default branch of app.health.HealthSyncCoroutine uses it: it compiles, nothing builds one. (an executor that runs each task on the calling thread) */
package l5

import java.util.concurrent.Executor

class b_2(@JvmField val kind: Int) : Executor {
    override fun execute(command: Runnable) = command.run()
}
