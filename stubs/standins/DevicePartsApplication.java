/*
 * Stand-in for the device under Robolectric: the Application that robolectric.properties names, so
 * that the start (AppLauncher) and every test run on the same device. Before any of the app's code
 * asks for them, it installs the plain stand-ins for the device's parts that Robolectric lacks
 * (each in this folder, each saying at its top what it is). It is not in the app's manifest.
 */
package standins;

import android.app.Application;

public class DevicePartsApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ThermalServiceStandIn.install(this);
        ContentProvidersStandIn.install(this);
        HealthConnectServiceStandIn.install();
        WebViewProviderStandIn.install();
    }
}
