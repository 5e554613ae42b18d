package app.bridge;

import app.firebase.FirebaseAppInstance;
import app.firebase.FirebasePlugin;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;

/** Describes one Firebase app to Dart: its name, options and data collection setting. */
public final class PluginTask implements Runnable {
    public final FirebasePlugin plugin;
    public final FirebaseApp app;
    public final TaskCompletionSource completionSource;

    public PluginTask(FirebasePlugin firebasePlugin, FirebaseApp firebaseApp, TaskCompletionSource taskCompletionSource) {
        this.plugin = firebasePlugin;
        this.app = firebaseApp;
        this.completionSource = taskCompletionSource;
    }

    @Override
    public final void run() {
        try {
            FirebaseAppInstance instance = new FirebaseAppInstance();
            instance.name = app.getName();
            instance.options = FirebasePlugin.buildOptions(app.getOptions());
            instance.dataCollectionEnabled = app.isDataCollectionDefaultEnabled();
            // The constants other Flutter Firebase plugins add per app: none is registered here.
            instance.entries = new HashMap();
            completionSource.setResult(instance);
        } catch (Exception e) {
            completionSource.setException(e);
        }
    }
}
