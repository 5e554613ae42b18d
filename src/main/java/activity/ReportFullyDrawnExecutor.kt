/*
 * An Executor that holds a submitted runnable until the activity's decor view next draws. execute
 * stores the runnable and forces a redraw, or schedules an animation-frame callback when no draw
 * listener is active. onDraw runs the pending runnable; once the holder reports fully drawn, or a
 * draw with nothing pending comes after the deadline, it stops listening and posts run, which
 * unregisters the listener.
 */
package activity

import android.view.View
import android.view.ViewTreeObserver
import java.util.concurrent.Executor

class ReportFullyDrawnExecutor(@JvmField val activity: ComponentActivity) : ViewTreeObserver.OnDrawListener, Runnable, Executor {
    var listening = false
    var pendingRunnable: Runnable? = null

    @Suppress("PropertyName")
    val FULLY_DRAWN_REPORTING_TIMEOUT_MS: Long = 10000 + android.os.SystemClock.uptimeMillis()

    fun addDrawListener(decor: View) {
        // The flag keeps the same listener from being registered twice.
        if (!listening) {
            listening = true
            decor.viewTreeObserver.addOnDrawListener(this)
        }
    }

    override fun onDraw() {
        val runnable = pendingRunnable
        if (runnable != null) {
            runnable.run()
            pendingRunnable = null

            val holder = activity.fullyDrawnHolder.get() as StateHolder
            // The flag is read under the holder's lock, so it is consistent with writers on other
            // threads.
            val reported = synchronized(holder.lock) { holder.fullyDrawnReported }
            if (reported) {
                listening = false
                activity.window.decorView.post(this)
            }
        }
        else if (android.os.SystemClock.uptimeMillis() > FULLY_DRAWN_REPORTING_TIMEOUT_MS) {
            // This is reached only on a draw with nothing pending after the deadline. Clearing the
            // flag makes a later execute take the postOnAnimation path.
            listening = false
            activity.window.decorView.post(this)
        }
    }

    override fun run() {

        activity.window.decorView.viewTreeObserver.removeOnDrawListener(this)
    }

    override fun execute(command: Runnable) {
        // A second execute before the next draw overwrites the earlier runnable, which then never
        // runs.
        pendingRunnable = command

        val decorView = activity.window.decorView

        if (listening) {
            if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
                decorView.invalidate()
            } else {
                decorView.postInvalidate()
            }
        }
        else {
            decorView.postOnAnimation { pendingRunnable?.run(); pendingRunnable = null }
        }
    }
}
