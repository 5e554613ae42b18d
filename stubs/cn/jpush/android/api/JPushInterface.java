/*
 * Stand-in for the JPush SDK's entry points (cn.jpush.android.api.JPushInterface), working locally
 * with no server: init registers this install once collection consent is given (a random
 * registration id, kept in the stand-in's preferences) and tells the app's JPushMessageReceiver
 * (onRegister, onConnected), as does the notification settings check once its callback is enabled;
 * stopPush, resumePush and isPushStopped keep the stopped state, and a stopped SDK shows no
 * notification. Smart push, geofences and data insights do not exist here, so switching them off
 * changes nothing.
 */
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import cn.jpush.android.service.JPushMessageReceiver;

public final class JPushInterface {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cn.jpush.android.sdk", Context.MODE_PRIVATE);
    }

    public static void setSmartPushEnable(Context context, boolean enable) {
    }

    public static void setGeofenceEnable(Context context, boolean enable) {
    }

    public static void setDataInsightsEnable(Context context, boolean enable) {
    }

    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean("auth", false)) return;
        String id = getRegistrationID(context);
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs.edit().putString("registration_id", id).apply();
        }
        prefs.edit().putBoolean("initialized", true).apply();
        deliver(context, new Intent().putExtra("callback", "register").putExtra("registration_id", id));
        deliver(context, new Intent().putExtra("callback", "connected").putExtra("connected", true));
    }

    public static void setNotificationCallBackEnable(Context context, boolean enable) {
        if (!enable || !prefs(context).getBoolean("initialized", false)) return;
        boolean on = context.getSystemService(NotificationManager.class).areNotificationsEnabled();
        deliver(context, new Intent().putExtra("callback", "settings").putExtra("on", on));
    }

    /** The id the SDK registered this install under, or "" before it has registered. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).apply();
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).apply();
    }

    /** Hands the event to the app's declared receivers on the main thread, as the SDK does. */
    private static void deliver(Context context, Intent intent) {
        intent.setAction(JPushMessageReceiver.ACTION).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                            .onReceive(context, intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }
}
