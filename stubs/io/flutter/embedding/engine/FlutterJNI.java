/* Stand-in for Flutter's FlutterJNI: only the refresh rate the engine is told about. */
package io.flutter.embedding.engine;

public class FlutterJNI {
    public float refreshRateFPS = 60f;

    public void setRefreshRateFPS(float refreshRateFPS) {
        this.refreshRateFPS = refreshRateFPS;
    }
}
