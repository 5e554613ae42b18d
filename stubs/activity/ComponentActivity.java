/*
 * Stand-in for an androidx.activity internal that only the unreached files of src/main/java/activity use; it has just the members they call.
 * androidx.activity.ComponentActivity's owners, with the fields those files read.
 */
package activity;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryController;
import androidx.savedstate.SavedStateRegistryOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Holds a lifecycle registry, view-model store and saved-state registry that no code here drives.
 * Unlike androidx.activity.ComponentActivity, getViewModelStore never throws before the activity
 * is attached, and no lifecycle event moves the registry past INITIALIZED.
 */
public class ComponentActivity extends Activity implements LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {
    public static final class ContextAwareHelper {
        public Object listener;
    }

    public static final class Collectors {
        public final List<Object> entries = new ArrayList<>();

        public void register(Object collector) {
            entries.add(collector);
        }
    }

    public static final class StatusRegistry {
        public final Collectors collectors = new Collectors();
    }

    public static final class StatusOwner {
        public final StatusRegistry registry = new StatusRegistry();
    }

    public final ContextAwareHelper contextAwareHelper = new ContextAwareHelper();
    public final ReportFullyDrawnExecutor reportFullyDrawnExecutor = new ReportFullyDrawnExecutor(this);
    public final StatusOwner statusOwner = new StatusOwner();
    public final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    private final SavedStateRegistryController savedStateController = SavedStateRegistryController.create(this);
    private final ViewModelStore viewModelStore = new ViewModelStore();
    public final Supplier<Object> fullyDrawnHolder = () -> new StateHolder(reportFullyDrawnExecutor, () -> {
        reportFullyDrawn();
        return null;
    });

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    @Override
    public SavedStateRegistry getSavedStateRegistry() {
        return savedStateController.getSavedStateRegistry();
    }

    public static void ensureInitialized(ComponentActivity activity) {
        activity.getViewModelStore();
    }
}
