package thermal.plugin;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Foreground start of the recording service on API 30+, where it must name its microphone use. */
public final class ForegroundCompat {
    private ForegroundCompat() {
    }

    public static void startForegroundCompat(Service service, Notification notification) {
        service.startForeground(574209, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }
}
