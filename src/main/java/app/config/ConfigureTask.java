/*
 * Builds FirebaseOptions from the FirebaseOptionsData that Dart sent and initialises a Firebase
 * app under appName. It then runs PluginTask inline, so the same completion source receives the
 * new app's description. Any exception from building or initialising is set on the completion
 * source instead, and the queued reply is answered with the error.
 */
package app.config;

import app.bridge.PluginTask;
import app.firebase.FirebaseOptionsData;
import app.firebase.FirebasePlugin;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

/** Initialises the named Firebase app with the options Dart sent and completes with its description. */
public final class ConfigureTask implements Runnable {
    public final FirebasePlugin plugin;
    public final FirebaseOptionsData options;
    public final String appName;
    public final TaskCompletionSource completionSource;

    public ConfigureTask(FirebasePlugin plugin, FirebaseOptionsData options, String appName, TaskCompletionSource completionSource) {
        this.plugin = plugin;
        this.options = options;
        this.appName = appName;
        this.completionSource = completionSource;
    }

    @Override
    public final void run() {
        try {
            FirebaseOptions firebaseOptions = new FirebaseOptions.Builder()
                    .setApiKey(options.apiKey)
                    .setApplicationId(options.appId)
                    .setGcmSenderId(options.messagingSenderId)
                    .setProjectId(options.projectId)
                    .setDatabaseUrl(options.databaseURL)
                    .setStorageBucket(options.storageBucket)
                    .setGaTrackingId(options.trackingId)
                    .build();
            // Uses the plugin's application context, which onAttachedToEngine sets and
            // onDetachedFromEngine sets back to null.
            FirebaseApp app = FirebaseApp.initializeApp(plugin.context, firebaseOptions, appName);
            // Called directly rather than queued, so the description is built on this pool thread
            // right after initialisation.
            new PluginTask(plugin, app, completionSource).run();
        } catch (Exception e) {
            completionSource.setException(e);
        }
    }
}
