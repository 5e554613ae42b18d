/*
 * Dialog that is its own lifecycle owner, back-pressed-dispatcher owner and saved-state owner. The
 * LifecycleRegistry is created on demand. It receives ON_CREATE in onCreate, ON_RESUME in onStart
 * and ON_DESTROY in onStop, then it is dropped so a later show starts with a new one. The back
 * dispatcher and its callback are lazy values built by LazyProvider. The callback registers itself
 * with the dispatcher, and the dispatcher's fallback runs Dialog's own onBackPressed. Every
 * setContentView and addContentView variant first tags the decor view with this dialog as the
 * view-tree owner.
 */
package activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import app.twinlore.R;

import kotlin.Lazy;
import kotlin.LazyKt;

import owners.SavedStateOwner;

import registry.SavedStateRegistry;

import saving.SavedStateController;

public final class ComponentDialog extends Dialog implements LifecycleOwner, OnBackPressedDispatcherOwner, SavedStateOwner {
    /**
     * Created on first back press; creating it also forces onBackPressedDispatcher to be built.
     */
    public final Lazy onBackCallback;
    public final Lazy onBackPressedDispatcher;
    /**
     * Null until first needed, and set back to null in onStop.
     */
    public LifecycleRegistry lifecycleRegistry;
    public final SavedStateController savedStateController = new SavedStateController(this);

    public ComponentDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.onBackCallback = LazyKt.lazy(new LazyProvider(this, 0));
        this.onBackPressedDispatcher = LazyKt.lazy(new LazyProvider(this, 1));
    }

    // Exposes Dialog.onBackPressed() to code outside this class.
    public static void callSuperOnBackPressed(ComponentDialog dialog) {
        dialog.super$onBackPressed();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        // Throws NullPointerException on a null view before any tagging happens.
        view.getClass();
        setViewTreeOwners();
        super.addContentView(view, layoutParams);
    }

    @Override
    public BackPressedDispatcher getOnBackPressedDispatcher() {
        return (BackPressedDispatcher) this.onBackPressedDispatcher.getValue();
    }

    @Override
    public SavedStateRegistry getSavedStateRegistry() {
        return this.savedStateController.savedStateRegistry;
    }

    /**
     * Puts this dialog on the decor view under four owner tags, so views in the dialog can look up
     * its lifecycle, back dispatcher, saved state and navigation dispatcher. getWindow() must be
     * non-null here.
     */
    public final void setViewTreeOwners() {
        Window window = getWindow();
        window.getClass();
        View decorView = window.getDecorView();
        decorView.getClass();
        decorView.setTag(R.id.view_tree_lifecycle_owner, this);
        Window window2 = getWindow();
        window2.getClass();
        View decorView2 = window2.getDecorView();
        decorView2.getClass();
        decorView2.setTag(R.id.view_tree_on_back_pressed_dispatcher_owner, this);
        Window window3 = getWindow();
        window3.getClass();
        View decorView3 = window3.getDecorView();
        decorView3.getClass();
        decorView3.setTag(R.id.view_tree_saved_state_registry_owner, this);
        Window window4 = getWindow();
        window4.getClass();
        View decorView4 = window4.getDecorView();
        decorView4.getClass();
        decorView4.setTag(R.id.view_tree_navigation_event_dispatcher_owner, this);
    }

    @Override
    public final LifecycleRegistry getLifecycle() {
        // Calls in the STOPPED-to-destroyed window get a fresh registry, because onStop nulls the
        // field.
        LifecycleRegistry registry = this.lifecycleRegistry;
        if (registry == null) {
            registry = new LifecycleRegistry(this);
            this.lifecycleRegistry = registry;
        }
        return registry;
    }

    @Override
    public void onBackPressed() {
        ((OnBackCallback) this.onBackCallback.getValue()).handleBackPress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 33+ the dispatcher is connected to the platform's predictive-back dispatcher
        // before the lifecycle moves to CREATED.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackPressedDispatcher().setOnBackInvokedDispatcher(getOnBackInvokedDispatcher());
        }
        // Saved state is restored before ON_CREATE is sent, so observers created in ON_CREATE
        // already see restored values.
        this.savedStateController.performRestore(savedInstanceState);
        LifecycleRegistry registry = this.lifecycleRegistry;
        if (registry == null) {
            registry = new LifecycleRegistry(this);
            this.lifecycleRegistry = registry;
        }
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        bundle.getClass();
        // Registered saved-state providers write into the same Bundle that Dialog returns.
        this.savedStateController.performSave(bundle);
        return bundle;
    }

    @Override
    public void onStart() {
        super.onStart();
        LifecycleRegistry registry = this.lifecycleRegistry;
        if (registry == null) {
            registry = new LifecycleRegistry(this);
            this.lifecycleRegistry = registry;
        }
        // onStart sends ON_RESUME, which makes the registry pass through STARTED to RESUMED in one
        // step.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onStop() {
        LifecycleRegistry registry = this.lifecycleRegistry;
        if (registry == null) {
            registry = new LifecycleRegistry(this);
            this.lifecycleRegistry = registry;
        }
        // The registry is destroyed on stop, not on dismiss, and nulling it makes the next
        // onCreate or onStart build a new one that can reach CREATED again.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        this.lifecycleRegistry = null;
        super.onStop();
    }

    @Override
    public void setContentView(View view) {
        view.getClass();
        setViewTreeOwners();
        super.setContentView(view);
    }

    @Override
    public void setContentView(int layoutResID) {
        setViewTreeOwners();
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        view.getClass();
        setViewTreeOwners();
        super.setContentView(view, layoutParams);
    }

    /**
     * Bridge used by callSuperOnBackPressed, because the overridden onBackPressed cannot be
     * reached from outside through super.
     */
    private void super$onBackPressed() {
        super.onBackPressed();
    }
}
