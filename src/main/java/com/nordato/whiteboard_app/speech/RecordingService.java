/*
 * Foreground service for a recording session that is gated by a shared RecordingHolder. A start is
 * accepted only when the intent's "owner" extra equals sessionTracker.owner. Otherwise the
 * optional ResultReceiver gets code 0 and this start request is stopped. On acceptance it builds a
 * low-importance channel and an ongoing notification, localized when a supported locale is given,
 * then goes foreground and sends code 1. If that setup throws, the owner is released and code 0 is
 * sent. When the service is destroyed it releases its recorded owner and sends code 2 if the
 * release succeeded.
 */
package com.nordato.whiteboard_app.speech;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.os.ResultReceiver;

import app.twinlore.R;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import compat.IntentExtras;

import java.util.Locale;

import session.RecordingHolder;

import thermal.plugin.ForegroundCompat;

public final class RecordingService extends Service {

    /**
     * Static, so every instance of this service checks against the same current owner.
     */
    public static final RecordingHolder sessionTracker = new RecordingHolder();

    /**
     * Set only after the service has gone foreground, so onDestroy releases a session only if this
     * instance actually started it.
     */
    public String owner;

    public ResultReceiver resultReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null owner, which is always rejected below.
        String owner = intent == null ? null : intent.getStringExtra("owner");
        // API 33+ reads the receiver through the IntentExtras helper; older releases read the
        // "result" parcelable extra directly.
        ResultReceiver resultReceiver = Build.VERSION.SDK_INT >= 33
                ? (intent == null ? null : (ResultReceiver) IntentExtras.getResultReceiver(intent))
                : (intent == null ? null : (ResultReceiver) intent.getParcelableExtra("result"));
        boolean isActiveOwner = false;
        if (owner != null) {
            isActiveOwner = owner.equals(sessionTracker.owner);
        }
        if (!isActiveOwner) {
            if (resultReceiver != null) {
                resultReceiver.send(/* FAILURE */ 0, null);
            }
            // stopSelfResult stops the service only when startId is the latest start request, so
            // an active session started later keeps running.
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        try {
            String locale = intent == null ? null : intent.getStringExtra("locale");
            Context context = this;
            // Only the supported locales override the service's own configuration.
            if (CollectionsKt.contains(ArraysKt.asList(new String[]{"zh-CN", "en"}), locale)) {
                // The localized context is used only to look up the channel name and notification
                // texts; the notification is still built against the service itself. For example,
                // locale "en" gives English strings, and null or "fr" keeps the service's default
                // resources.
                Configuration configuration = new Configuration(getResources().getConfiguration());
                configuration.setLocale(Locale.forLanguageTag(locale));
                context = createConfigurationContext(configuration);
            }

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Creating a channel that already exists with this id does not make a duplicate, so
            // each accepted start can run this call.
            notificationManager.createNotificationChannel(
                    new NotificationChannel("whiteboard.recording", context.getString(R.string.recording_channel), NotificationManager.IMPORTANCE_LOW));

            Notification.Builder builder = new Notification.Builder(this, "whiteboard.recording")
                    .setSmallIcon(R.drawable.ic_recording)
                    .setContentTitle(context.getString(R.string.recording_title))
                    .setContentText(context.getString(R.string.recording_body))
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setCategory(Notification.CATEGORY_SERVICE);
            // The launch intent is null when the package has no launcher activity; in that case
            // the notification opens nothing when tapped.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            if (launchIntent != null) {
                builder.setContentIntent(
                        PendingIntent.getActivity(this, /* requestCode= */ 0, launchIntent,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            Notification notification = builder.build();
            // API 30+ goes through ForegroundCompat; older releases call startForeground with a
            // fixed notification id.
            if (Build.VERSION.SDK_INT >= 30) {
                ForegroundCompat.startForegroundCompat(this, notification);
            } else {
                startForeground(/* notificationId= */ 574209, notification);
            }
            // Ownership is recorded only after startForeground succeeded; a failure before this
            // point is handled by the catch block instead.
            this.owner = owner;
            this.resultReceiver = resultReceiver;
            if (resultReceiver != null) {
                resultReceiver.send(/* SUCCESS */ 1, null);
            }
            return START_NOT_STICKY;
        } catch (Exception e) {
            // Releases the owner from the intent, so a failed start does not keep the session
            // claimed.
            sessionTracker.releaseOwner(owner);
            if (resultReceiver != null) {
                resultReceiver.send(/* FAILURE */ 0, null);
            }
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task stops the service, which then runs onDestroy and its release
        // logic.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        String owner = this.owner;
        // Code 2 is sent only when releaseOwner returns true and a receiver was recorded with the
        // accepted start.
        if (owner != null && sessionTracker.releaseOwner(owner) && resultReceiver != null) {
            resultReceiver.send(2, null);
        }
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
