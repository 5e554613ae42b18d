/* Stand-in for Flutter's VsyncWaiter: the refresh period and the engine handle that DisplayEventForwarder updates. */
package io.flutter.view;

import io.flutter.embedding.engine.FlutterJNI;

public class VsyncWaiter {
    public long refreshPeriodNanos = -1;
    public FlutterJNI flutterJNI;
}
