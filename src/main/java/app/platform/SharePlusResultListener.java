package app.platform;

import android.content.Intent;

import callbacks.ResultCallback;

import dev.fluttercommunity.plus.share.SharePlusPendingIntent;

import java.util.concurrent.atomic.AtomicBoolean;

import plugin.ActivityResultHandler;

/**
 * Hands the share result to the callback at most once.
 */
public final class SharePlusResultListener implements ActivityResultHandler {

    public ResultCallback callback;

    public AtomicBoolean handled;

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Other request codes return false so other handlers can claim them.
        if (requestCode != 22643) {
            return false;
        }
        String str = SharePlusPendingIntent.result;
        // Whichever call wins this swap delivers; later calls deliver nothing but still report the
        // result as handled.
        if (this.handled.compareAndSet(false, true)) {
            ResultCallback pending = this.callback;
            if (pending != null) {
                pending.deliver(str);
                this.callback = null;
            }
        }
        return true;
    }
}
