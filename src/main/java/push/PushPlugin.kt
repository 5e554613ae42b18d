/*
 * Connects a Flutter method channel to the app's push setup, choosing FCM or JPush by a stored
 * "provider" preference. Engine attachment creates the channel and publishes a weak process-wide
 * instance. Activity attachment adds permission, new-intent and lifecycle listeners, so the plugin
 * can track whether the host activity is resumed and can pick up a push target carried in an
 * intent. state() is the central routine: it creates the notification channel, starts or stops the
 * chosen provider from stored flags and the notification permission, and reports the result.
 * Permission results are answered with a fresh state() map.
 */
package push

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.nordato.whiteboard_app.push.FcmPushService
import fcmtoken.TokenReceiver
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry
import java.lang.ref.WeakReference
import io.flutter.plugin.common.MethodChannel
import bridge.WebViewBridge as CallbackAdapter
import pushsupport.FcmRegistration
import app.bridge.TypefaceCompatBase
import taskhandlers.TaskCompleteHandler
import thermal.events.ThermalNotifyTask
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.common.GoogleApiAvailabilityLight

class PushPlugin : FlutterPlugin, ActivityAware, PluginRegistry.NewIntentListener, PluginRegistry.RequestPermissionsResultListener, Application.ActivityLifecycleCallbacks {

    lateinit var channel: MethodChannel
    lateinit var context: Context
    var binding: ActivityPluginBinding? = null
    /**
     * Holds the result of an in-flight permission request. It is answered once, either on request
     * code 9167 or with "permission_cancelled" when the activity detaches, and then cleared so it
     * is never answered twice.
     */
    var pendingPermissionResult: MethodChannel.Result? = null

    /**
     * Callbacks are registered on the whole Application, so only the bound activity may change the
     * resumed flag.
     */
    override fun onActivityResumed(activity: Activity) {
        if (activity === binding?.activity) activityResumed = true
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity === binding?.activity) activityResumed = false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "whiteboard/push")
        instance = WeakReference(this)
        // The context is the application context, so it outlives any activity, and the instance
        // reference is replaced by this plugin.
        channel.setMethodCallHandler(CallbackAdapter(this, 18))
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        onDetachedFromActivity()
        channel.setMethodCallHandler(null)
        // The instance is cleared only while it still points here, so a newer plugin keeps its
        // reference.
        if (instance?.get() === this) instance = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.binding = binding
        binding.addRequestPermissionsResultListener(this)
        binding.addOnNewIntentListener(this)
        val activity = binding.activity
        activity.application.registerActivityLifecycleCallbacks(this)
        // Passing the launch intent through the same path handles a target that arrived before the
        // listener existed.
        onNewIntent(activity.intent)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    /**
     * Every step uses a safe call, so running this with no activity bound, as onDetachedFromEngine
     * may, only resets state.
     */
    override fun onDetachedFromActivity() {
        binding?.removeRequestPermissionsResultListener(this)
        binding?.let {
            it.removeOnNewIntentListener(this)
        }
        binding?.activity
            ?.application?.unregisterActivityLifecycleCallbacks(this)
        activityResumed = false
        binding = null
        pendingPermissionResult?.error("permission_cancelled", null, null)
        pendingPermissionResult = null
    }

    override fun onNewIntent(intent: Intent): Boolean {
        val json = intent.getStringExtra("whiteboard.push.fcm.target") ?: return false
        // The extra is removed before parsing, so a reattach that re-reads this intent will not
        // store it again, even when parsing fails.
        intent.removeExtra("whiteboard.push.fcm.target")
        // Only JSON that parseWhiteboardJson accepts is kept; it is stored unparsed under
        // "target".
        TypefaceCompatBase.parseWhiteboardJson(json) ?: return false
        preferences().edit().putString("target", json).apply()
        Handler(Looper.getMainLooper()).post(ThermalNotifyTask(2))
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ): Boolean {
        // Requests with other codes belong to other listeners.
        if (requestCode != 9167) return false
        // With no request pending, the code is still claimed but nothing is answered.
        val result = pendingPermissionResult ?: return true
        pendingPermissionResult = null
        result.success(state())
        return true
    }

    /**
     * Any provider other than "fcm" counts as supported; FCM needs Play services to report 0, its
     * success code.
     */
    fun isSupported(): Boolean = getProvider() != "fcm" ||
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == 0

    fun getProvider(): String {
        // Falls back to "jpush" both when the key is missing and when the stored value is null.
        return preferences().getString("provider", "jpush") ?: "jpush"
    }

    fun preferences(): SharedPreferences = context.getSharedPreferences(
        "whiteboard.push.transport.v1",
        Context.MODE_PRIVATE,
    )

    fun state(): Map<String, Any?> {
        val started = preferences().getBoolean("accepted", false)
        val nm = context.getSystemService(NotificationManager::class.java)!!
        // The channel is created only after "accepted" is set, and only if it does not already
        // exist.
        if (isSupported() &&
            started &&
            nm.getNotificationChannel("twinlore_tasks") == null
        ) {
            nm.createNotificationChannel(
                NotificationChannel(
                    "twinlore_tasks",
                    "TwinLore",
                    NotificationManager.IMPORTANCE_HIGH,
                )
            )
        }
        // If the channel is absent, only the app-level switch counts; if it exists and is set to
        // IMPORTANCE_NONE, notifications count as off.
        val notifications = NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (
                nm.getNotificationChannel("twinlore_tasks") == null ||
                    nm.getNotificationChannel("twinlore_tasks").importance !=
                    NotificationManager.IMPORTANCE_NONE
                )
        val provider = getProvider()
        val fcm = provider == "fcm"
        if (fcm) {
            if (isSupported() &&
                started &&
                notifications &&
                preferences().getBoolean("enabled", false)
            ) {
                // Once initialized is set, later calls in the process skip token setup entirely,
                // even if no token has been stored yet.
                if (FcmRegistration.canRegister(context) &&
                    GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == 0 &&
                    !FcmPushService.initialized
                ) {
                    val transportPrefs = context.getSharedPreferences("whiteboard.push.transport.v1", 0)
                    if (!FcmPushService.tokenRequested || transportPrefs.getString("fcm_token", null) == null) {
                        FcmPushService.tokenRequested = true
                        val messaging = FirebaseMessaging.getInstance()
                        messaging.isAutoInitEnabled = true
                        FcmPushService.initialized = true
                        val task: Task<String> = messaging.token
                        task.addOnSuccessListener(CallbackAdapter(TokenReceiver(context, 9), 17))
                            .addOnCompleteListener(TaskCompleteHandler(12))
                    }
                }
            } else {
                // Failing any one of the four conditions stops FCM push through FcmRegistration.
                FcmRegistration.stopPushForProvider(context)
            }
        } else {
            if (isSupported() &&
                started &&
                notifications &&
                preferences().getBoolean("enabled", false)
            ) {
                // One-time JPush setup: collection auth is granted and smart push, geofence and
                // data insights are turned off before init, then the notification callback is
                // enabled.
                if (!jpushStarted) {
                    JCollectionAuth.setAuth(context, true)
                    JPushInterface.setSmartPushEnable(context, false)
                    JPushInterface.setGeofenceEnable(context, false)
                    JPushInterface.setDataInsightsEnable(context, false)
                    JPushInterface.init(context)
                    JPushInterface.setNotificationCallBackEnable(context, true)
                    jpushStarted = true
                }
                // Resumes a JPush service that an earlier call stopped.
                if (JPushInterface.isPushStopped(context)) {
                    JPushInterface.resumePush(context)
                }
            } else if (jpushStarted && started && !notifications) {
                // JPush is stopped only when notifications are off; clearing "enabled" alone
                // leaves a running JPush untouched.
                JPushInterface.stopPush(context)
            }
        }
        return mapOf(
            "pushProvider" to provider,
            "pushAvailable" to (isSupported() && started),
            "permission" to
                when {
                    // For example, on API 34 with notifications off and "asked" never set, the
                    // permission is "unknown"; once "asked" is true it becomes "denied".
                    !isSupported() -> "unavailable"
                    notifications -> "allowed"
                    Build.VERSION.SDK_INT >= 33 &&
                    !preferences().getBoolean("asked", false) -> "unknown"
                    else -> "denied"
                },
            "token" to
                if (isSupported() &&
                    started &&
                    notifications &&
                    preferences().getBoolean("enabled", false)
                ) {
                    // The token is reported only when every gate passes; FCM reads the stored
                    // "fcm_token" value.
                    if (fcm) {
                        preferences().getString("fcm_token", null)
                    } else {
                        // An empty JPush registration ID is reported as null.
                        if (jpushStarted) JPushInterface.getRegistrationID(context).takeIf { it.isNotEmpty() } else null
                    }
                } else {
                    null
                },
        )
    }

    companion object {
        // Guards the one-time JPush setup for the process.
        var jpushStarted = false

        /**
         * Volatile, so a read on any thread sees the latest value written by the lifecycle
         * callbacks.
         */
        @Volatile
        var activityResumed = false

        /**
         * A weak reference, so code holding this does not keep a detached plugin alive.
         */
        var instance: WeakReference<PushPlugin>? = null
    }
}
