/*
 * Holds an Android AssetManager together with Flutter's asset lookup as one immutable pair, both
 * set once by the constructor.
 */
package app.webview;

import android.content.res.AssetManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterAssets;

public final class AssetsSource {
    public AssetsSource(AssetManager assetManager, FlutterAssets assetLoader) {
        this.assets = assetManager;
        this.loader = assetLoader;
    }

    public final AssetManager assets;
    public final FlutterAssets loader;
}
