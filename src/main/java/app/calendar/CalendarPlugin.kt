/*
 * Runs one calendar request at a time for the Dart side. `pending` holds the current
 * CalendarSession, and activity-lifecycle and permission callbacks either move it forward or
 * cancel it. loadCalendars moves it to "loading" and queues the provider query on the
 * single-thread executor. Every ending goes through finish or markSaveUncertain. Both ignore a
 * session that is no longer pending, and both call cleanup before answering. Lifecycle callbacks
 * are registered for the whole application and then filtered to the bound activity.
 */
package app.calendar

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.ContextThemeWrapper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import app.channel.ChannelHandler as PluginCallHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.text.DateFormat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Calendar actions on the `whiteboard/native-actions` channel. A request moves through the
 * states `permission`, `loading`, `editing` and `saving` and is answered exactly once.
 */
class CalendarPlugin : FlutterPlugin,
    ActivityAware,
    PluginRegistry.RequestPermissionsResultListener,
    Application.ActivityLifecycleCallbacks {

    lateinit var engine: FlutterPlugin.FlutterPluginBinding
    lateinit var channel: MethodChannel
    var activityBinding: ActivityPluginBinding? = null

    /** Whether the attached activity is currently resumed. */
    var foreground: Boolean = false

    /**
     * Volatile so that a thread other than the writer sees the current session. Null means no
     * request is in progress.
     */
    @Volatile
    @JvmField
    var pending: CalendarSession? = null

    /**
     * Main-thread handler. Query results are posted back through it, and cleanup removes the
     * session's timeout callback from it.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread, so calendar loads and saves run one after another in submission
     * order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        engine = binding
        (binding.applicationContext as Application).registerActivityLifecycleCallbacks(this)
        channel = MethodChannel(binding.binaryMessenger, "whiteboard/native-actions").also { channel ->
            channel.setMethodCallHandler(
                PluginCallHandler(
                    this,
                    5,
                ),
            )
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        // Lets onRequestPermissionsResult see results for this activity. detach removes the
        // listener again.
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // A configuration change counts as an interruption: any session not yet saving is answered
        // as cancelled with "interrupted".
        detach()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        detach()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        detach()
        // After detach, only a session in "saving" can still be pending. It gets an error because
        // the write may or may not have completed.
        pending?.let(::markSaveUncertain)
        channel.setMethodCallHandler(null)
        (engine.applicationContext as Application)
            .unregisterActivityLifecycleCallbacks(this)
        // shutdown lets already queued tasks run but refuses new ones.
        executor.shutdown()
    }

    fun detach() {
        cancelWithReason("interrupted")
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
        foreground = false
    }

    fun cancelWithReason(reason: String) {
        val request = pending
        // A save in progress is left to report its own outcome; cancelling it here could answer
        // "cancelled" for an event that was written.
        if (request != null && request.state != "saving") {
            finish(request, cancelledResult(reason))
        }
    }

    // MARK: Activity lifecycle tracking

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        // Application callbacks arrive for every activity in the process, and only the bound one
        // counts.
        if (activity !== activityBinding?.activity) return
        foreground = true
        val request = pending
        // A session still waiting in "permission" starts loading once the app is back with access
        // granted. loadCalendars ignores a session in any other state.
        if (request != null && hasCalendarPermission()) {
            loadCalendars(request)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity !== activityBinding?.activity) return
        foreground = false
        // Leaving the app while the editor is open cancels the request.
        pending?.let {
            // Only an open editor is cancelled. Sessions in "permission", "loading" or "saving"
            // survive going to the background.
            if (it.state == "editing") {
                cancelWithReason("background")
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    // MARK: Permission

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        // Returning false leaves results with other request codes to other listeners.
        if (requestCode != 7421) return false
        val request = pending
        if (request != null) {
            // Uses the real permission state rather than grantResults, so granting only one of the
            // two permissions still fails.
            if (!hasCalendarPermission()) {
                finish(request, failedResult("permission_denied"))
                return true
            }
            // In the background the load waits; onActivityResumed starts it later.
            if (foreground) {
                loadCalendars(request)
            }
        }
        return true
    }

    fun hasCalendarPermission(): Boolean {
        val permissions = listOf(
            "android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR",
        )
        // Both read and write access must be granted.
        return permissions.all {
            engine.applicationContext.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun loadCalendars(request: CalendarSession) {
        // The first successful call moves the state to "loading". A resume and a permission result
        // arriving together therefore start only one query.
        if (pending === request && request.state == "permission" && foreground) {
            request.state = "loading"
            executor.execute(CalendarQueryTask(this, request, 0))
        }
    }

    // MARK: Completion

    fun finish(request: CalendarSession, result: Map<String, String>) {
        // A replaced or already finished session is ignored, so a late second call does nothing.
        if (pending !== request) return
        // cleanup runs before success, so `pending` is already null when Dart receives the answer.
        cleanup(request)
        request.result.success(result)
    }

    fun markSaveUncertain(request: CalendarSession) {
        if (pending !== request) return
        cleanup(request)
        request.result.error(
            "calendar_save_uncertain",
            "Calendar save outcome is not known",
            null,
        )
    }

    fun cleanup(request: CalendarSession) {
        // Cleared first so that any later callback for this session falls through its `pending !==
        // request` check.
        pending = null
        val timeout = request.timeout
        if (timeout != null) {
            handler.removeCallbacks(timeout)
        }
        // Aborts a provider query that is still running, since the query receives this same
        // cancellation signal.
        request.cancellation.cancel()
        request.secondaryDialog?.dismiss()
        request.dialog?.dismiss()
    }

    companion object {

        /**
         * For example, cancelledResult("background") yields {status=cancelled, reason=background}.
         */
        @JvmStatic
        fun cancelledResult(reason: String): Map<String, String> =
            mapOf(
                "status" to "cancelled",
                "reason" to reason,
            )

        @JvmStatic
        fun failedResult(reason: String): Map<String, String> =
            mapOf(
                "status" to "failed",
                "reason" to reason,
            )

        // MARK: Inline editor helpers

        @JvmStatic
        fun setDateButtonText(button: Button, label: String, time: () -> Long) {
            // A new formatter is built on each call, using the default locale with a medium date
            // and a short time.
            val formatter = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.SHORT,
            )
            // `time` is read at this moment, so the label shows the value current at the call, for
            // example "Start: " followed by the formatted date and time.
            button.text = "$label: ${formatter.format(time())}"
        }

        @JvmStatic
        fun addEditText(
            context: ContextThemeWrapper,
            parent: LinearLayout,
            hint: String,
            initialValue: String,
            maxLength: Int,
        ): EditText {
            val field = EditText(context).apply {
                this.hint = hint
                setText(initialValue)
                // The filter is set after setText, so a longer initialValue stays as given; only
                // later edits are capped at maxLength.
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
            }
            parent.addView(field)
            return field
        }
    }
}
