/*
 * Groups one-line static helpers that each forward to a single Android platform call, mostly with
 * fixed arguments. They configure ImageReader and SurfaceControl builders, build package-manager
 * query flags, read typed parcelable values, wait on a sync fence and register back callbacks. The
 * helpers keep no state and do not call one another, so callers may use them in any order.
 */
package app.platform;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Thin static wrappers around newer Android platform APIs.
 */
public abstract class PlatformApi {

    public static void applyImageFormat(ImageReader.Builder builder) {
        builder.setImageFormat(34);
    }

    public static void applyUsageFlags(ImageReader.Builder builder) {
        builder.setUsage(256L);
    }

    public static void applyMaxImagesFour(ImageReader.Builder builder) {
        builder.setMaxImages(4);
    }

    public static PackageManager.ApplicationInfoFlags getApplicationInfoFlags() {
        return PackageManager.ApplicationInfoFlags.of(128L);
    }

    public static PackageManager.PackageInfoFlags getPackageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(0L);
    }

    /**
     * The apply helpers ignore the builder's return value and rely on it changing in place, so
     * apply them to this builder before building the reader.
     */
    public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static Object getChosenComponent(Intent intent) {
        // Gives null when the extra is missing or holds a value of another type.
        return intent.getParcelableExtra("android.intent.extra.CHOSEN_COMPONENT", ComponentName.class);
    }

    public static Object getProfilePictureUri(Bundle bundle) {
        return bundle.getParcelable("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI", Uri.class);
    }

    public static void noOp() {
    }

    public static void awaitFence(SyncFence syncFence) {
        // Blocks the calling thread, with no timeout, until the fence signals.
        syncFence.awaitForever();
    }

    /**
     * Like applyMaxImagesFour, but lets the reader hold seven images at once.
     */
    public static void applyMaxImagesSeven(ImageReader.Builder builder) {
        builder.setMaxImages(7);
    }

    public static void showSurfaceControl(SurfaceControl.Builder builder) {
        // The surface is built visible rather than hidden.
        builder.setHidden(false);
    }

    public static void setSurfaceCrop(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl, Rect rect) {
        transaction.setCrop(surfaceControl, rect);
    }

    public static void disableAutoHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, OnBackInvokedCallback onBackInvokedCallback) {
        // Registers at priority 0; the callback stays registered until it is removed through the
        // same dispatcher.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(0, onBackInvokedCallback);
    }

    public static PackageManager.PackageInfoFlags getPackageInfoFlagsAlt() {
        return PackageManager.PackageInfoFlags.of(4096L);
    }
}
