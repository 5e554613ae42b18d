/*
 * Runnable with two separate jobs selected by mode. Each constructor fixes mode and the meaning of
 * owner, flag and token. Mode 0 reports the outcome of a calendar save for one session. Mode 1
 * sets or clears the notification delegate and always completes the given TaskCompletionSource.
 */
package app.calendar;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;

import com.google.android.gms.tasks.TaskCompletionSource;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.Map;

public final class NotificationTask implements Runnable {

    /**
     * Only 0 is tested; any other value runs the delegate branch.
     */
    public final int mode; // 0 = calendar save result, 1 = notification delegate setup
    public final Object owner;
    public final boolean flag;
    public final Object token;

    public NotificationTask(CalendarPlugin host, CalendarSession session, boolean saved) {
        this.mode = 0;
        this.owner = host;
        this.token = session;
        this.flag = saved;
    }

    public NotificationTask(Context ctx, boolean enabled, TaskCompletionSource source) {
        this.mode = 1;
        this.owner = ctx;
        this.flag = enabled;
        this.token = source;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            CalendarPlugin host = (CalendarPlugin) owner;
            CalendarSession session = (CalendarSession) token;
            boolean saved = flag;
            // A result that arrives after the session stopped being pending is dropped.
            if (host.pending != session) return;
            if (saved) {
                // Builds {status: "succeeded", result: {kind: "calendar_create", saved: true}} as
                // nested immutable maps.
                Pair[] entries = new Pair[2];
                entries[0] = new Pair("status", "succeeded");
                Pair[] resultEntries = new Pair[2];
                resultEntries[0] = new Pair("kind", "calendar_create");
                resultEntries[1] = new Pair("saved", Boolean.TRUE);
                Map result = MapsKt.mapOf(resultEntries);
                entries[1] = new Pair("result", result);
                host.finish(session, MapsKt.mapOf(entries));
            } else {
                // An unsaved outcome is not reported as a failure; the session is marked as having
                // an uncertain save instead.
                host.markSaveUncertain(session);
            }
            return;
        } else {
            Context ctx = (Context) owner;
            boolean enabled = flag;
            TaskCompletionSource source = (TaskCompletionSource) token;
            try {
                // Configuration only proceeds when the caller's uid equals this app's own uid.
                // Otherwise the code just logs, and the finally block still completes the task.
                if (Binder.getCallingUid() != ctx.getApplicationInfo().uid) {
                    Log.e(
                            "FirebaseMessaging",
                            "error configuring notification delegate for package " + ctx.getPackageName());
                } else {
                    // Records in the messaging preferences that proxy notification setup has run;
                    // apply writes asynchronously.
                    SharedPreferences prefs = ctx.getSharedPreferences("com.google.firebase.messaging", 0);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("proxy_notification_initialized", true);
                    editor.apply();
                    NotificationManager manager = ctx.getSystemService(NotificationManager.class);
                    // Enabling sets the delegate. Disabling clears it only when the current
                    // delegate is that same package, so any other delegate is left in place.
                    if (enabled) {
                        manager.setNotificationDelegate("com.google.android.gms");
                    } else if ("com.google.android.gms".equals(manager.getNotificationDelegate())) {
                        manager.setNotificationDelegate(null);
                    }
                }
            } finally {
                // Runs in finally so waiters are released even after an exception or a uid
                // mismatch. trySetResult does not throw if the task was already completed.
                source.trySetResult(null);
            }
        }
    }
}
