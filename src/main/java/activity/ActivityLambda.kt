/*
 * An Action whose invoke result is chosen by switchId, building fully-drawn reporting objects, a
 * registered status collector, or a saved-state ViewModel factory for the activity.
 */
package activity

import androidx.lifecycle.SavedStateViewModelFactory
import activity.ActivityTask
import j5.ActivityStatusCollector

class ActivityLambda(
    val activity: ComponentActivity,
    val switchId: Int,
) : () -> Any? {
    override fun invoke(): Any? = when(switchId) {
        0 -> {
            activity.reportFullyDrawn()
        }
        1 -> {
            // The callback is an ActivityLambda with switchId 0, so running it calls
            // activity.reportFullyDrawn.
            StateHolder(activity.reportFullyDrawnExecutor, ActivityLambda(activity, 0))
        }
        2 -> {
            val collector = ActivityStatusCollector()

            activity.statusOwner.registry.collectors.register(collector)
            collector
        }
        3 -> {
            // Intent extras become the factory's default arguments, or null when the activity has
            // no intent.
            SavedStateViewModelFactory(activity.application, activity, activity.intent?.extras)
        }
        else -> {
            val state = BackPressedDispatcher(ActivityRunnable(activity, 0))

            // Below API 33 the state is returned unregistered. From 33 up, the observer is added
            // on the main thread, or posted there when invoked off it.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
                    val handler = android.os.Handler(android.os.Looper.getMainLooper())

                    handler.post { activity.lifecycleRegistry.addObserver(OnBackDispatcherObserver(state, activity)) }
                } else {
                    activity.lifecycleRegistry.addObserver(OnBackDispatcherObserver(state, activity))
                }
            }
            state
        }
    }
}
