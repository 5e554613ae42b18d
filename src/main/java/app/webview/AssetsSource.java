package app.webview;

import android.content.res.AssetManager;

import a7.AssetLoader;

public final class AssetsSource {
    /**
     * Pairs the platform asset manager with the loader that reads from it.
     */
    public AssetsSource(AssetManager assetManager, AssetLoader assetLoader) {
        this.assets = assetManager;
        this.loader = assetLoader;
    }

    public final AssetManager assets;
    public final AssetLoader loader;
}
