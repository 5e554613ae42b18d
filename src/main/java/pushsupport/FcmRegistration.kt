package pushsupport

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.nordato.whiteboard_app.push.FcmPushService

/** Starts and stops the app's FCM registration for the push channel. */
object FcmRegistration {
    /** True when Firebase is set up: its default app exists, or can be made from the app's resources. */
    fun canRegister(context: Context): Boolean =
        FirebaseApp.getApps(context).isNotEmpty() || FirebaseApp.initializeApp(context) != null

    /**
     * Stops FCM push: auto-init goes off and the token is deleted if this process set them up, and
     * the stored token is dropped, so the next setup asks for a new one.
     */
    fun stopPushForProvider(context: Context) {
        if (FcmPushService.initialized) {
            FirebaseMessaging.getInstance().isAutoInitEnabled = false
            FirebaseMessaging.getInstance().deleteToken()
            FcmPushService.initialized = false
        }
        context.getSharedPreferences("whiteboard.push.transport.v1", Context.MODE_PRIVATE)
            .edit().remove("fcm_token").apply()
    }
}
