/*
 * Stand-in for the firebase_core Flutter plugin's Android library (not served by any registry):
 * the thread pool its Firebase work runs on.
 */
package io.flutter.plugins.firebase.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public interface FlutterFirebasePlugin {
    ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
}
