package launcher

import android.content.ComponentName
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standins.PlayServicesStandIn

/** Installs the Play services stand-in on the device: its packages and its token service. */
fun installPlayServices() {
    val app = RuntimeEnvironment.getApplication()
    PlayServicesStandIn.packages().forEach { shadowOf(app.packageManager).installPackage(it) }
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        PlayServicesStandIn.REGISTER,
        ComponentName(PlayServicesStandIn.PACKAGE, PlayServicesStandIn::class.java.name),
        PlayServicesStandIn.tokenService(),
    )
}
