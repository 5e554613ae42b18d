/*
 * Forwards Android display events in one of two ways chosen by displayType. With 0, target is a
 * list of DisplayListeners, and each added, removed or changed event is passed to every listener
 * in list order. With any other value, target is a Flutter VsyncWaiter and only a change to
 * display 0 is acted on: its refresh rate is pushed into the waiter and the Flutter engine, while
 * added and removed events are ignored.
 */
package app.webview;

import android.hardware.display.DisplayManager;

import io.flutter.view.VsyncWaiter;

import java.util.ArrayList;

public final class DisplayEventForwarder implements android.hardware.display.DisplayManager.DisplayListener {
    public final int displayType;
    public final Object target;

    public final android.hardware.display.DisplayManager displayManager;

    private void reportAdded(int displayId) {
    }

    private void reportChanged(int displayId) {
    }

    public DisplayEventForwarder(Object target, android.hardware.display.DisplayManager displayManager, int displayType) {
        this.displayType = displayType;
        this.target = target;
        this.displayManager = displayManager;
    }

    @Override
    public final void onDisplayAdded(int displayId) {
        switch (this.displayType) {
            case 0:
                ArrayList arrayList = (ArrayList) this.target;
                // The size is read once, so a listener appended while dispatching is not called
                // for this event.
                int size = arrayList.size();
                for (int index = 0; index < size; index++) {
                    ((DisplayManager.DisplayListener) arrayList.get(index)).onDisplayAdded(displayId);
                }
                break;
            default:
                break;
        };
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
        switch (this.displayType) {
            case 0:
                ArrayList arrayList = (ArrayList) this.target;
                int size = arrayList.size();
                for (int index = 0; index < size; index++) {
                    ((DisplayManager.DisplayListener) arrayList.get(index)).onDisplayRemoved(displayId);
                }
                break;
            default:
                break;
        };
    }

    @Override
    public final void onDisplayChanged(int displayId) {
        switch (this.displayType) {
            case 0:
                // A change is forwarded only while the display still exists, since getDisplay
                // returns null for an id that is gone.
                if (this.displayManager.getDisplay(displayId) != null) {
                    ArrayList arrayList = (ArrayList) this.target;
                    int size = arrayList.size();
                    for (int index = 0; index < size; index++) {
                        ((DisplayManager.DisplayListener) arrayList.get(index)).onDisplayChanged(displayId);
                    }
                }
                break;
            default:
                // Only the default display, id 0, updates the vsync timing.
                if (displayId == 0) {
                    float refreshRate = this.displayManager.getDisplay(0).getRefreshRate();
                    VsyncWaiter waiter = (VsyncWaiter) this.target;
                    // Converts frequency to frame period in nanoseconds; 60 Hz gives 1e9 / 60 =
                    // 16,666,666 once the cast truncates the fraction.
                    waiter.refreshPeriodNanos = (long) (1000000000.0 / (double) refreshRate);
                    waiter.flutterJNI.setRefreshRateFPS(refreshRate);
                }
                break;
        };
    }
}
