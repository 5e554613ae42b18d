/*
 * Stand-in for the JPush SDK's JPushMessageReceiver, the receiver an app subclasses and declares
 * for the action ACTION. The SDK stand-in hands it each event as an intent, the extra "callback"
 * naming the event: "register", "connected", "settings", "notification" (a push arrived: it is shown when push
 * is not stopped and isNeedShowNotification agrees; tapping it sends "opened") and "opened".
 */
package cn.jpush.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "cn.jpush.android.intent.RECEIVE_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationMessage message = new NotificationMessage();
        message.notificationId = intent.getIntExtra("id", 0);
        message.notificationTitle = intent.getStringExtra("title");
        message.notificationContent = intent.getStringExtra("content");
        message.notificationExtras = intent.getStringExtra("extras");
        switch (String.valueOf(intent.getStringExtra("callback"))) {
            case "register" -> onRegister(context, intent.getStringExtra("registration_id"));
            case "connected" -> onConnected(context, intent.getBooleanExtra("connected", false));
            case "settings" -> onNotificationSettingsCheck(context, intent.getBooleanExtra("on", false), 0);
            case "opened" -> onNotifyMessageOpened(context, message);
            case "notification" -> {
                if (!JPushInterface.isPushStopped(context) && isNeedShowNotification(context, message, null)) {
                    show(context, intent, message);
                }
            }
            default -> { }
        }
    }

    private void show(Context context, Intent intent, NotificationMessage message) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("jpush", "JPush", NotificationManager.IMPORTANCE_DEFAULT));
        // The SDK shows the app's drawable of this name, or else the app icon.
        int icon = context.getResources().getIdentifier("jpush_notification_icon", "drawable", context.getPackageName());
        Intent opened = new Intent(intent).setClass(context, getClass()).putExtra("callback", "opened");
        manager.notify(message.notificationId, new Notification.Builder(context, "jpush")
                .setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
                .setContentTitle(message.notificationTitle)
                .setContentText(message.notificationContent)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, message.notificationId, opened,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    public boolean isNeedShowNotification(Context context, NotificationMessage message, String sdkExt) {
        return true;
    }

    public void onConnected(Context context, boolean connected) {
    }

    public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onRegister(Context context, String registrationId) {
    }
}
