/* Stand-in for Flutter's FlutterPlugin and its engine binding. */
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /**
     * Has only this lookup, while Flutter's FlutterAssets also resolves subpaths and names of
     * assets from other packages.
     */
    interface FlutterAssets {
        /** The path, inside the app's assets, of an asset the Dart side bundles. */
        String getAssetFilePathByName(String assetFileName);
    }

    class FlutterPluginBinding {
        private final Context applicationContext;
        private final FlutterEngine flutterEngine;

        public FlutterPluginBinding(Context applicationContext, FlutterEngine flutterEngine) {
            this.applicationContext = applicationContext;
            this.flutterEngine = flutterEngine;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public FlutterEngine getFlutterEngine() {
            return flutterEngine;
        }

        public BinaryMessenger getBinaryMessenger() {
            return flutterEngine.getDartExecutor();
        }

        public PlatformViewRegistry getPlatformViewRegistry() {
            return flutterEngine.platformViewRegistry;
        }

        public FlutterAssets getFlutterAssets() {
            return name -> "flutter_assets/" + name;
        }
    }
}
