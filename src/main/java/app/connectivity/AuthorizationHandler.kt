package app.connectivity

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.channel.ChannelHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.lang.ref.WeakReference

/**
 * Connected apps on the `whiteboard/connected-apps` channel (the name is not in the first commit:
 * it follows the other channels and MainActivity's `whiteboard.connected-apps.callback` extra).
 * ChannelHandler's last branch serves `configureContext`, `authorize`, `review` and `cancel`; one
 * authorize or review is outstanding at a time in [pendingResult]. An authorize ends when
 * MainActivity hands on the callback URI whose `attemptId` matches, or when the user comes back
 * from the browser without it. Android asks Dart `openConnections` on [channel] for the page.
 */
class AuthorizationHandler : FlutterPlugin, ActivityAware, PluginRegistry.NewIntentListener,
    Application.ActivityLifecycleCallbacks {

    lateinit var engine: FlutterPlugin.FlutterPluginBinding
    lateinit var channel: MethodChannel
    var activityBinding: ActivityPluginBinding? = null

    /** The whiteboard context Dart configured; the page's connection requests must carry it. */
    var contextId: String? = null

    /** Whether the attached activity is resumed, so that a connection may be asked for. */
    var resumed = false
    var attached = false
    var pendingResult: MethodChannel.Result? = null

    /** The review dialog while it is shown. */
    var dialog: AlertDialog? = null

    /** The authorize attempt waiting for its callback. */
    var attemptId: String? = null

    /** The activity was stopped (the browser came in front) during the attempt. */
    var fromBrowser = false

    /** Cleared with each authorize attempt; nothing reads it. */
    var fromDialog = false

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        engine = binding
        (binding.applicationContext as Application).registerActivityLifecycleCallbacks(this)
        channel = MethodChannel(binding.binaryMessenger, "whiteboard/connected-apps")
        channel.setMethodCallHandler(ChannelHandler(this, 6))
        instanceRef = WeakReference(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        onDetachedFromActivity()
        channel.setMethodCallHandler(null)
        (engine.applicationContext as Application).unregisterActivityLifecycleCallbacks(this)
        if (instanceRef?.get() === this) instanceRef = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        attached = true
        binding.addOnNewIntentListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        // The dialog and the browser round trip belong to the activity that goes away.
        reset()
        activityBinding?.removeOnNewIntentListener(this)
        activityBinding = null
        attached = false
        resumed = false
    }

    /**
     * Reads the callback that MainActivity moved into the extra. Only the callback of the waiting
     * attempt completes it; any other intent is left to the other listeners.
     */
    override fun onNewIntent(intent: Intent): Boolean {
        val callback = intent.getStringExtra(CALLBACK_EXTRA) ?: return false
        val attempt = attemptId ?: return false
        if (pendingResult == null || Uri.parse(callback).getQueryParameter("attemptId") != attempt) return false
        complete(mapOf("completed" to true, "url" to callback))
        return true
    }

    /** Answers the outstanding authorize or review once and clears its state. */
    fun complete(value: Map<String, Any?>) {
        val result = pendingResult ?: return
        pendingResult = null
        attemptId = null
        fromBrowser = false
        dialog?.let { dialog = null; it.dismiss() }
        result.success(value)
    }

    /** Ends whatever is outstanding: an authorize as not completed, a review as interrupted. */
    fun reset() {
        if (attemptId != null) {
            complete(mapOf("completed" to false))
        } else {
            complete(mapOf("status" to "cancelled", "reason" to "interrupted"))
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity !== activityBinding?.activity) return
        resumed = true
        // Back from the browser without a matching callback: the attempt did not complete.
        if (attemptId != null && fromBrowser) complete(mapOf("completed" to false))
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity !== activityBinding?.activity) return
        resumed = false
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity === activityBinding?.activity && attemptId != null) fromBrowser = true
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    companion object {
        const val CALLBACK_EXTRA = "whiteboard.connected-apps.callback"

        /** The attached handler, for the HTML host's connection requests. */
        @JvmField
        var instanceRef: WeakReference<AuthorizationHandler>? = null

        /**
         * Ends the review that [operationId] belongs to: confirmed or cancelled by the user.
         */
        @JvmStatic
        fun cancelRequest(handler: AuthorizationHandler, operationId: String?, confirmed: Boolean) {
            if (handler.dialog == null) return
            handler.complete(
                if (confirmed) {
                    mapOf("status" to "confirmed", "operationId" to operationId)
                } else {
                    mapOf("status" to "cancelled", "reason" to "user_cancelled", "operationId" to operationId)
                },
            )
        }
    }
}
