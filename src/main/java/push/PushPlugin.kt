package push

import a9.h_2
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
import d7.e_2
import fcmtoken.TokenReceiver
import java.lang.ref.WeakReference
import ob.d_2
import pushsupport.CallbackAdapter
import pushsupport.FcmRegistration
import pushsupport.PushTargets
import taskhandlers.TaskCompleteHandler
import thermal.events.ThermalNotifyTask
import u.i_2
import x3.c0_2

class PushPlugin : kb.b_2, lb.a_2, ob.t_2, ob.s_2, Application.ActivityLifecycleCallbacks {

    lateinit var channel: d_2
    lateinit var context: Context
    var activityBinding: lb.b_2? = null
    var pendingResult: ca.b_2? = null

    override fun onActivityResumed(activity: Activity) {
        // Only the activity this plugin is bound to updates the flag; other activities in the app
        // leave it unchanged.
        if (activity === ((activityBinding as com.google.android.gms.internal.firebase_auth_api.i_2?)?.c as Activity?)) activityResumed = true
    }

    override fun onActivityPaused(activity: Activity) {
        if (activity === ((activityBinding as com.google.android.gms.internal.firebase_auth_api.i_2?)?.c as Activity?)) activityResumed = false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    override fun onAttachedToEngine(binding: kb.a_2) {
        context = binding.a
        channel = d_2(binding.c, "whiteboard/push")
        // Held weakly so the static reference does not keep the plugin and its context alive after
        // the engine lets go of it.
        instance = WeakReference(this)
        channel.k(CallbackAdapter(this, 18))
    }

    override fun onDetachedFromEngine(binding: kb.a_2) {
        onDetachedFromActivity()
        channel.k(null)
        // Cleared only if it still points here, so a newer attached instance is not dropped.
        if (instance?.get() === this) instance = null
    }

    override fun onAttachedToActivity(binding: lb.b_2) {
        activityBinding = binding
        val bindingImpl = binding as com.google.android.gms.internal.firebase_auth_api.i_2
        bindingImpl.c(this)
        (bindingImpl.e as HashSet<Any?>).add(this)
        val activity = bindingImpl.c as Activity
        activity.application.registerActivityLifecycleCallbacks(this)
        a(activity.intent)
    }

    override fun onReattachedToActivityForConfigChanges(binding: lb.b_2) =
        onAttachedToActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onDetachedFromActivity() {
        (activityBinding as com.google.android.gms.internal.firebase_auth_api.i_2?)?.u(this)
        (activityBinding as com.google.android.gms.internal.firebase_auth_api.i_2?)?.let {
            (it.e as HashSet<Any?>).remove(this)
        }
        ((activityBinding as com.google.android.gms.internal.firebase_auth_api.i_2?)?.c as Activity?)
            ?.application?.unregisterActivityLifecycleCallbacks(this)
        activityResumed = false
        activityBinding = null
        // A permission request still open when the activity goes away is answered with an error,
        // so the caller is never left waiting.
        pendingResult?.f("permission_cancelled", null, null)
        pendingResult = null
    }

    override fun a(intent: Intent): Boolean {
        val json = intent.getStringExtra("whiteboard.push.fcm.target") ?: return false
        // Removed so the same target is not handled again when this intent is delivered again, as
        // on reattach after a configuration change.
        intent.removeExtra("whiteboard.push.fcm.target")
        // A target that fails to parse is neither stored nor announced.
        PushTargets.parseTarget(json) ?: return false
        prefs().edit().putString("target", json).apply()
        Handler(Looper.getMainLooper()).post(ThermalNotifyTask(2))
        return true
    }

    override fun b(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ): Boolean {
        // Requests with other codes belong to other listeners.
        if (requestCode != 9167) return false
        val r = pendingResult ?: return true
        // Cleared before replying so a repeated callback cannot answer the same result twice.
        pendingResult = null
        r.d(collectStatus())
        return true
    }

    /**
     * True for any provider other than "fcm". For "fcm" it is true only when the availability
     * check returns 0.
     */
    fun isFcmAvailable(): Boolean = getProvider() != "fcm" ||
        e_2.b.c(context, e_2.a) == 0

    fun getProvider(): String {
        // An unset provider means "jpush".
        return prefs().getString("provider", "jpush") ?: "jpush"
    }

    fun prefs(): SharedPreferences = context.getSharedPreferences(
        "whiteboard.push.transport.v1",
        Context.MODE_PRIVATE,
    )

    fun collectStatus(): Map<String, Any?> {
        val started = prefs().getBoolean("accepted", false)
        val nm = context.getSystemService(NotificationManager::class.java)
        // The channel is created only after acceptance and only if it is missing, so user changes
        // to an existing channel are kept.
        if (isFcmAvailable() &&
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
        // Counts as allowed when app notifications are on and the channel is either absent or not
        // set to IMPORTANCE_NONE.
        val notifications = i_2(context).a.areNotificationsEnabled() &&
            (
                nm.getNotificationChannel("twinlore_tasks") == null ||
                    nm.getNotificationChannel("twinlore_tasks").importance !=
                    NotificationManager.IMPORTANCE_NONE
                )
        val provider = getProvider()
        val fcm = provider == "fcm"
        if (fcm) {
            if (isFcmAvailable() &&
                started &&
                notifications &&
                prefs().getBoolean("enabled", false)
            ) {
                // FCM setup runs at most once per process, guarded by initialized.
                if (FcmRegistration.canRegister(context) &&
                    e_2.b.c(context, e_2.a) == 0 &&
                    !FcmPushService.initialized
                ) {
                    val transportPrefs = context.getSharedPreferences("whiteboard.push.transport.v1", 0)
                    // A token is requested on the first pass, or when none has been stored yet.
                    if (!FcmPushService.tokenRequested || transportPrefs.getString("fcm_token", null) == null) {
                        FcmPushService.tokenRequested = true
                        val messaging = synchronized(FirebaseMessaging::class.java) {
                            FirebaseMessaging.getInstance(h_2.f())
                        }
                        messaging.f(true)
                        FcmPushService.initialized = true
                        val task: Task<String> = if (messaging.d.n()) {
                            Tasks.forException(
                                IllegalStateException(
                                    "API disabled. Please use {@link #register()} instead or enable this API by removing {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} from your app's manifest."
                                )
                            )
                        } else {
                            val source = TaskCompletionSource<String>()
                            messaging.g.execute(c0_2(1, messaging, source))
                            source.task
                        }
                        task.addOnSuccessListener(CallbackAdapter(TokenReceiver(context, 9), 17))
                            .addOnCompleteListener(TaskCompleteHandler(12))
                    }
                }
            } else {
                // When any requirement fails, push is stopped for this provider.
                FcmRegistration.stopPushForProvider(context)
            }
        } else {
            if (isFcmAvailable() &&
                started &&
                notifications &&
                prefs().getBoolean("enabled", false)
            ) {
                // JPush setup runs once per process. The optional features are switched off before
                // init.
                if (!jpushInitialized) {
                    JCollectionAuth.setAuth(context, true)
                    JPushInterface.setSmartPushEnable(context, false)
                    JPushInterface.setGeofenceEnable(context, false)
                    JPushInterface.setDataInsightsEnable(context, false)
                    JPushInterface.init(context)
                    JPushInterface.setNotificationCallBackEnable(context, true)
                    jpushInitialized = true
                }
                if (JPushInterface.isPushStopped(context)) {
                    JPushInterface.resumePush(context)
                }
            } else if (jpushInitialized && started && !notifications) {
                JPushInterface.stopPush(context)
            }
        }
        return mapOf(
            "pushProvider" to provider,
            "pushAvailable" to (isFcmAvailable() && started),
            "permission" to
                when {
                    !isFcmAvailable() -> "unavailable"
                    notifications -> "allowed"
                    // On API 33 and above, a permission that has never been asked for is reported
                    // as "unknown" rather than "denied".
                    Build.VERSION.SDK_INT >= 33 &&
                    !prefs().getBoolean("asked", false) -> "unknown"
                    else -> "denied"
                },
            "token" to
                if (isFcmAvailable() &&
                    started &&
                    notifications &&
                    prefs().getBoolean("enabled", false)
                ) {
                    if (fcm) {
                        prefs().getString("fcm_token", null)
                    } else {
                        // An empty registration ID is reported as null.
                        if (jpushInitialized) JPushInterface.getRegistrationID(context).takeIf { it.isNotEmpty() } else null
                    }
                } else {
                    null
                },
        )
    }

    companion object {
        // Guards the one-time JPush setup for the process.
        var jpushInitialized = false

        @Volatile
        var activityResumed = false

        var instance: WeakReference<PushPlugin>? = null
    }
}
