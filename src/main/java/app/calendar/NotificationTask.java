package app.calendar;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;

import com.google.android.gms.internal.firebase_auth_api.i_2;
import com.google.android.gms.tasks.TaskCompletionSource;

import collections.MapUtils;

import java.util.Map;

import messaging.NotificationHelper;
import notifications.ProxyNotifications;
import tuples.KeyValuePair;

/**
 * One Runnable for two unrelated jobs picked by mode; owner, flag and token change meaning with
 * it, as set by the two constructors.
 */
public final class NotificationTask implements Runnable {

    public final int mode; // 0 = calendar save result, 1 = notification delegate setup
    public final Object owner;
    public final boolean flag;
    public final Object token;

    public NotificationTask(CalendarPlugin host, i_2 session, boolean saved) {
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
            i_2 session = (i_2) token;
            boolean saved = flag;
            // A save result that arrives after the session was finished or replaced is dropped.
            if (host.pending != session) return;
            if (saved) {
                // Finishes with {status: succeeded, result: {kind: calendar_create, saved: true}}.
                KeyValuePair[] entries = new KeyValuePair[2];
                entries[0] = new KeyValuePair("status", "succeeded");
                KeyValuePair[] resultEntries = new KeyValuePair[2];
                resultEntries[0] = new KeyValuePair("kind", "calendar_create");
                resultEntries[1] = new KeyValuePair("saved", Boolean.TRUE);
                Map result = MapUtils.mapOf(resultEntries);
                entries[1] = new KeyValuePair("result", result);
                host.finish(session, MapUtils.mapOf(entries));
            } else {
                // An unsaved result is not reported as failure; the session is marked uncertain
                // instead.
                host.markSaveUncertain(session);
            }
            return;
        } else {
            Context ctx = (Context) owner;
            boolean enabled = flag;
            TaskCompletionSource source = (TaskCompletionSource) token;
            try {
                // Configures the delegate only when the caller's uid matches this app's; otherwise
                // it only logs, and the task still completes.
                if (Binder.getCallingUid() != ctx.getApplicationInfo().uid) {
                    Log.e(
                            "FirebaseMessaging",
                            "error configuring notification delegate for package " + ctx.getPackageName());
                } else {
                    SharedPreferences prefs = NotificationHelper.preferences(ctx);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("proxy_notification_initialized", true);
                    editor.apply();
                    NotificationManager manager = ctx.getSystemService(NotificationManager.class);
                    if (enabled) {
                        ProxyNotifications.enable(manager);
                    } else if ("com.google.android.gms".equals(manager.getNotificationDelegate())) {
                        ProxyNotifications.disable(manager);
                    }
                }
            } finally {
                // In finally so the waiting task always completes with null, even when
                // configuration throws.
                source.trySetResult(null);
            }
        }
    }
}
