/*
 * Stand-in for Flutter's host activity. On create it
 * builds the engine, registers the app's plugins through io.flutter.plugins.GeneratedPluginRegistrant
 * (found by reflection, as Flutter does), attaches them to this activity and from then on hands
 * them new intents, permission and activity results and this activity's lifecycle; on destroy it
 * detaches them. It renders nothing but the platform views that Dart creates on the channel
 * flutter/platform_views (`create` {id, viewType, params}, `dispose` {id}), which it shows as its
 * content, as hybrid composition does.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

public class FlutterActivity extends Activity implements LifecycleOwner {
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always builds a new engine, while Flutter's activity can also reuse a cached engine or
        // one from provideFlutterEngine.
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.attachToActivity(this);
        FrameLayout flutterView = new FrameLayout(this);
        setContentView(flutterView);
        Map<Integer, PlatformView> platformViews = new HashMap<>();
        new MethodChannel(flutterEngine.getDartExecutor(), "flutter/platform_views").setMethodCallHandler((call, result) -> {
            Integer id = call.argument("id");
            if (call.method.equals("create")) {
                PlatformView view = flutterEngine.platformViewRegistry.factories.get((String) call.argument("viewType")).create(this, id, call.argument("params"));
                platformViews.put(id, view);
                flutterView.addView(view.getView());
                result.success(null);
            } else if (call.method.equals("dispose") && platformViews.containsKey(id)) {
                PlatformView view = platformViews.remove(id);
                flutterView.removeView(view.getView());
                view.dispose();
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    public void configureFlutterEngine(FlutterEngine engine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class)
                    .invoke(null, engine);
        } catch (ReflectiveOperationException e) {
            // Throws when registration fails, while Flutter only logs that error and goes on
            // without the generated plugins.
            throw new IllegalStateException("plugin registration failed", e);
        }
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        flutterEngine.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        flutterEngine.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        flutterEngine.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        flutterEngine.destroy();
        super.onDestroy();
    }
}
