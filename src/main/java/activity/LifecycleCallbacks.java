/*
 * Lifecycle observer with three behaviours chosen by kind, and each behaviour casts owner to the
 * type it needs. Kind 0 cancels pending input events on an activity when it stops. Kind 1 tears
 * down activity helpers on destroy. Any other kind keeps a SavedStateRegistry's started flag in
 * step with ON_START and ON_STOP.
 */
package activity;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import registry.SavedStateRegistry;

public final class LifecycleCallbacks implements LifecycleEventObserver {
    public final int kind;
    public final Object owner;

    public LifecycleCallbacks(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (kind) {
            case 0: {
                ComponentActivity componentActivity = (ComponentActivity) owner;
                if (event != Lifecycle.Event.ON_STOP) {
                    return;
                }
                Window window = componentActivity.getWindow();
                if (window != null) {
                    // peekDecorView() does not create a decor view, so an activity that never set
                    // content is left as it is.
                    View decorView = window.peekDecorView();
                    if (decorView != null) {
                        decorView.cancelPendingInputEvents();
                    }
                }
            }
            return;
            case 1:
                ComponentActivity activity = (ComponentActivity) owner;
                if (event != Lifecycle.Event.ON_DESTROY) {
                    return;
                }
                // The context-aware listener is cleared on every destroy, including destroys
                // caused by a configuration change.
                activity.contextAwareHelper.listener = null;
                // ViewModels are cleared only on a real finish, so they survive recreation such as
                // rotation.
                if (!activity.isChangingConfigurations()) {
                    activity.getViewModelStore().clear();
                }
                ReportFullyDrawnExecutor reportFullyDrawnExecutor = activity.reportFullyDrawnExecutor;
                Activity activity2 = reportFullyDrawnExecutor.activity;
                // Both the posted runnable and the draw listener of the report-fully-drawn
                // executor are removed, so neither can run after destroy.
                activity2.getWindow().getDecorView().removeCallbacks(reportFullyDrawnExecutor);
                activity2.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(reportFullyDrawnExecutor);
                return;
            default: {
                SavedStateRegistry savedStateRegistry = (SavedStateRegistry) owner;
                // Events other than ON_START and ON_STOP leave started unchanged.
                if (event == Lifecycle.Event.ON_START) {
                    savedStateRegistry.started = true;
                } else if (event == Lifecycle.Event.ON_STOP) {
                    savedStateRegistry.started = false;
                }
            }
        }
    }
}
