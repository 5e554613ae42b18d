/*
 * Lifecycle observer that, on ON_CREATE, hands the activity's platform OnBackInvokedDispatcher to
 * the back-pressed dispatcher. Every other event is ignored, so the connection is made once per
 * creation of the observed lifecycle.
 */
package activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class OnBackDispatcherObserver implements LifecycleEventObserver {
    public final BackPressedDispatcher onBackPressedDispatcher;
    public final ComponentActivity activity;

    public OnBackDispatcherObserver(BackPressedDispatcher backPressedDispatcher, ComponentActivity activity) {
        this.onBackPressedDispatcher = backPressedDispatcher;
        this.activity = activity;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            onBackPressedDispatcher.setOnBackInvokedDispatcher(activity.getOnBackInvokedDispatcher());
        }
    }
}
