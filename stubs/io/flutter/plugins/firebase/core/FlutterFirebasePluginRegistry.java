/*
 * Stand-in for the firebase_core Flutter plugin's registry of the other Flutter Firebase plugins,
 * which hear of a re-initialisation of Firebase. This app registers none of them, so a
 * re-initialisation has nobody to wait for.
 */
package io.flutter.plugins.firebase.core;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FlutterFirebasePluginRegistry {
    private FlutterFirebasePluginRegistry() {
    }

    public static Task<Void> didReinitializeFirebaseCore() {
        return Tasks.forResult(null);
    }
}
