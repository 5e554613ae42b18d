package launcher

import android.content.ComponentName
import android.content.Intent
import com.nordato.whiteboard_app.push.FcmPushService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standins.PlayServicesStandIn

/**
 * Installs the Play services stand-in on the device: its packages and its token service. Robolectric
 * binds no service of the app by itself, so the app's messaging service is bound for
 * firebase-messaging's MESSAGING_EVENT as the system would bind it.
 */
fun installPlayServices() {
    val app = RuntimeEnvironment.getApplication()
    PlayServicesStandIn.packages().forEach { shadowOf(app.packageManager).installPackage(it) }
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        PlayServicesStandIn.REGISTER,
        ComponentName(PlayServicesStandIn.PACKAGE, PlayServicesStandIn::class.java.name),
        PlayServicesStandIn.tokenService(),
    )
    val messaging = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        messaging,
        ComponentName(app, FcmPushService::class.java),
        Robolectric.buildService(FcmPushService::class.java, messaging).create().get().onBind(messaging),
    )
}
