/*
 * Answers a pending method-channel call with the share result when an activity result with the
 * expected request code arrives, replying at most once.
 */
package app.platform;

import android.content.Intent;

import dev.fluttercommunity.plus.share.SharePlusPendingIntent;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SharePlusResultListener implements PluginRegistry.ActivityResultListener {

    public MethodChannel.Result callback;

    public AtomicBoolean handled;

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode != 22643) {
            return false;
        }
        String str = SharePlusPendingIntent.result;
        // Only the first matching result wins the compare-and-set and replies; later ones are
        // still consumed by returning true.
        if (this.handled.compareAndSet(false, true)) {
            MethodChannel.Result pending = this.callback;
            if (pending != null) {
                pending.success(str);
                this.callback = null;
            }
        }
        return true;
    }
}
