/*
 * Stand-in for the system's thermal service (android.os.IThermalService), which Robolectric lacks:
 * PowerManager's two-argument addThermalStatusListener (the app's) registers with it and fails
 * without it. It keeps the listeners the app registers and tells them every thermal status the
 * device sets (under Robolectric, ShadowPowerManager.setCurrentThermalStatus, which reaches the
 * one-argument listener this service registers). Only the calls PowerManager makes for listeners
 * are served.
 */
package standins;

import android.content.Context;
import android.os.IThermalEventListener;
import android.os.IThermalService;
import android.os.IThermalStatusListener;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Temperature;
import android.os.CoolingDevice;
import java.util.ArrayList;

public class ThermalServiceStandIn extends IThermalService.Stub implements PowerManager.OnThermalStatusChangedListener {
    private final ArrayList<IThermalStatusListener> listeners = new ArrayList<>();

    /** Puts the service into the application's PowerManager, which the app's plugins use. */
    public static void install(Context context) {
        PowerManager power = context.getSystemService(PowerManager.class);
        ThermalServiceStandIn service = new ThermalServiceStandIn();
        try {
            java.lang.reflect.Field field = PowerManager.class.getDeclaredField("mThermalService");
            field.setAccessible(true);
            field.set(power, service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        power.addThermalStatusListener(service);
    }

    @Override
    public void onThermalStatusChanged(int status) {
        for (IThermalStatusListener listener : new ArrayList<>(listeners)) {
            try {
                listener.onStatusChange(status);
            } catch (RemoteException e) {
                listeners.remove(listener);
            }
        }
    }

    @Override
    public boolean registerThermalStatusListener(IThermalStatusListener listener) {
        return listeners.add(listener);
    }

    @Override
    public boolean unregisterThermalStatusListener(IThermalStatusListener listener) {
        return listeners.remove(listener);
    }

    private static UnsupportedOperationException unserved() {
        return new UnsupportedOperationException("not served by the thermal service stand-in");
    }

    @Override public boolean registerThermalEventListener(IThermalEventListener l) { throw unserved(); }
    @Override public boolean registerThermalEventListenerWithType(IThermalEventListener l, int type) { throw unserved(); }
    @Override public boolean unregisterThermalEventListener(IThermalEventListener l) { throw unserved(); }
    @Override public Temperature[] getCurrentTemperatures() { throw unserved(); }
    @Override public Temperature[] getCurrentTemperaturesWithType(int type) { throw unserved(); }
    @Override public int getCurrentThermalStatus() { throw unserved(); }
    @Override public CoolingDevice[] getCurrentCoolingDevices() { throw unserved(); }
    @Override public CoolingDevice[] getCurrentCoolingDevicesWithType(int type) { throw unserved(); }
    @Override public float getThermalHeadroom(int forecastSeconds) { throw unserved(); }
    @Override public float[] getThermalHeadroomThresholds() { throw unserved(); }
}
