package compat;

import android.content.Intent;
import android.os.ResultReceiver;

import androidx.core.content.IntentCompat;

/** Typed reads of intent extras. */
public final class IntentExtras {
    private IntentExtras() {
    }

    /** The ResultReceiver extra "result" of the intent, or null. */
    public static Object getResultReceiver(Intent intent) {
        return IntentCompat.getParcelableExtra(intent, "result", ResultReceiver.class);
    }
}
