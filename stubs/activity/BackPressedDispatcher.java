/* Stand-in for an androidx.activity internal that only the unreached files of src/main/java/activity use; it has just the members they call. The back-pressed dispatcher with its callbacks and fallback. */
package activity;

import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.List;

public final class BackPressedDispatcher {
    public static final class Callbacks {
        public final List<OnBackCallback> list = new ArrayList<>();

        public void addCallback(OnBackCallback callback) {
            list.add(callback);
        }
    }

    public static final class EventDispatcher {
        public final Callbacks callbacks = new Callbacks();
    }

    public final Runnable fallback;
    private final EventDispatcher eventDispatcher = new EventDispatcher();
    public OnBackInvokedDispatcher invokedDispatcher;

    public BackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    public void setOnBackInvokedDispatcher(OnBackInvokedDispatcher dispatcher) {
        invokedDispatcher = dispatcher;
    }
}
