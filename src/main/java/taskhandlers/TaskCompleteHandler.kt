package taskhandlers

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/** Completion callback of a background task (kind 12: the FCM token request): logs a failure. */
class TaskCompleteHandler(
    val kind: Int,
) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        if (!task.isSuccessful) Log.w("push", "FCM token request failed", task.exception)
    }
}
