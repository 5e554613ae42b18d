package app.firebase;

import app.bridge.PluginTask;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin;
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Type 0 produces an options object for the plugin's context. Any other type produces one
 * FirebaseAppInstance per entry. Each outcome, including each caught Exception, goes to the
 * completion source.
 */
public final class PluginInitTask implements Runnable {
    public final int type;
    public final TaskCompletionSource completionSource;
    public final FirebasePlugin plugin;

    public PluginInitTask(FirebasePlugin firebasePlugin, TaskCompletionSource taskCompletionSource, int i) {
        this.type = i;
        this.plugin = firebasePlugin;
        this.completionSource = taskCompletionSource;
    }

    @Override
    public final void run() {
        int i = this.type;
        TaskCompletionSource taskCompletionSource = this.completionSource;
        FirebasePlugin firebasePlugin = this.plugin;
        switch (i) {
            case 0: {
                HashMap hashMap = FirebasePlugin.cache;
                firebasePlugin.getClass();
                try {
                    FirebaseOptions options = FirebaseOptions.fromResource(firebasePlugin.context);
                    // A null options object is turned into an exception naming values.xml, not a
                    // null result.
                    if (options == null) {
                        taskCompletionSource.setException(new Exception("Failed to load FirebaseOptions from resource. Check that you have defined values.xml correctly."));
                        return;
                    } else {
                        taskCompletionSource.setResult(FirebasePlugin.buildOptions(options));
                        return;
                    }
                } catch (Exception e) {
                    taskCompletionSource.setException(e);
                    return;
                }
            }
            default: {
                HashMap hashMap = FirebasePlugin.cache;
                firebasePlugin.getClass();
                try {
                    // The first run only records initialization. Later runs first block until the
                    // re-initialize task completes. Tasks.await throws on the main thread, so this
                    // code has to run on a worker thread.
                    if (!firebasePlugin.initialized) {
                        firebasePlugin.initialized = true;
                    } else {
                        Tasks.await(FlutterFirebasePluginRegistry.didReinitializeFirebaseCore());
                    }
                    ArrayList apps = new ArrayList(FirebaseApp.getApps(firebasePlugin.context));
                    ArrayList arrayList = new ArrayList(apps.size());
                    int size = apps.size();
                    // Entries are built one at a time on the shared pool and awaited in turn, so
                    // the list keeps the order of apps. One failure discards the whole list and
                    // fails the task.
                    for (int index = 0; index < size; index++) {
                        TaskCompletionSource appCompletionSource = new TaskCompletionSource();
                        FlutterFirebasePlugin.cachedThreadPool.execute(new PluginTask(firebasePlugin, (FirebaseApp) apps.get(index), appCompletionSource));
                        arrayList.add((FirebaseAppInstance) Tasks.await(appCompletionSource.getTask()));
                    }
                    taskCompletionSource.setResult(arrayList);
                    return;
                } catch (Exception e) {
                    taskCompletionSource.setException(e);
                    return;
                }
            }
        }
    }
}
