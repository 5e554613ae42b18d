/*
 * Receiver for push SDK callbacks. Connection changes, notification-settings checks, registration
 * and opened notifications each post a ThermalNotifyTask of kind 2 to the main thread. Whether an
 * incoming notification is shown depends on its extras parsing with
 * TypefaceCompatBase.parseWhiteboardJson and then passing isPushRegistered for "jpush". Opening a
 * notification with parseable extras saves the raw extras string in shared preferences under
 * "target", then starts MainActivity.
 */
package com.nordato.whiteboard_app.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.nordato.whiteboard_app.MainActivity;

import java.util.LinkedHashMap;

import app.bridge.TypefaceCompatBase;

import thermal.events.ThermalNotifyTask;

public final class PushReceiver extends JPushMessageReceiver {

    @Override
    public boolean isNeedShowNotification(Context context, NotificationMessage message, String sdkExt) {
        String _rawExtras = message.notificationExtras;
        // Null extras become an empty string, so the parser always receives a non-null input.
        if (_rawExtras == null) {
            _rawExtras = "";
        }
        LinkedHashMap extras = TypefaceCompatBase.parseWhiteboardJson(_rawExtras);
        // Extras that do not parse suppress the notification.
        if (extras == null) {
            return false;
        }
        return TypefaceCompatBase.isPushRegistered(context, extras, "jpush");
    }

    @Override
    public void onConnected(Context context, boolean connected) {
        notifyTransportChanged();
    }

    @Override
    public void onNotificationSettingsCheck(Context context, boolean isOn, int source) {
        notifyTransportChanged();
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        String _rawExtras = message.notificationExtras;
        // Missing or unparseable extras: nothing is stored or launched, and no change is posted.
        if (_rawExtras == null || TypefaceCompatBase.parseWhiteboardJson(_rawExtras) == null) {
            return;
        }
        // The raw string, not the parsed map, is stored, and it replaces any earlier target.
        // apply() writes asynchronously, but the in-memory value is updated before startActivity
        // runs.
        context.getSharedPreferences("whiteboard.push.transport.v1", 0)
                .edit()
                .putString("target", _rawExtras)
                .apply();
        context.startActivity(
                new Intent(context, MainActivity.class)
                        .addFlags(0x34000000));
        notifyTransportChanged();
    }

    @Override
    public void onRegister(Context context, String newId) {
        notifyTransportChanged();
    }

    private static void notifyTransportChanged() {
        // Posting to the main looper makes the task run on the main thread whatever thread the SDK
        // calls back on.
        new Handler(Looper.getMainLooper()).post(new ThermalNotifyTask(2));
    }
}
