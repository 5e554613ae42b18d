/*
 * Turns FCM data messages that carry a "whiteboard" target into notifications that open
 * MainActivity. New tokens are passed to FileChooserHandler.storeToken. A message must pass a
 * chain of gates in order: the target parses, push is registered for it under "fcm", foreground
 * suppression, app notifications enabled, channel not muted, and field length limits. Any failure
 * drops the message silently, and the channel is created lazily on the first message that gets
 * that far.
 */
package com.nordato.whiteboard_app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import app.bridge.TypefaceCompatBase
import app.bridge.FileChooserHandler
import app.twinlore.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.nordato.whiteboard_app.MainActivity
import java.util.HashMap
import org.json.JSONObject
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import push.PushPlugin

class FcmPushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        FileChooserHandler.storeToken(this, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = HashMap(remoteMessage.data)
        val wb = data["whiteboard"] ?: return
        // The raw value is wrapped as a one-key JSON object. This same string is both parsed here
        // and attached to the tap intent.
        val wbJson = JSONObject(mapOf("whiteboard" to wb)).toString()
        val target = TypefaceCompatBase.parseWhiteboardJson(wbJson) ?: return

        val pushOn = TypefaceCompatBase.isPushRegistered(this, target, "fcm")

        // While the activity is resumed, a notification is shown only on a displayForeground=1 hint.
        if (!pushOn || (PushPlugin.activityResumed && data["displayForeground"] != "1")) {
            return
        }

        val nm = getSystemService(NotificationManager::class.java)!!
        // The channel is only created when missing, so once it exists the user's importance
        // setting persists and IMPORTANCE_HIGH is not reapplied.
        if (nm.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    DEFAULT_CHANNEL_ID,
                    DEFAULT_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH,
                ),
            )
        }
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            return
        }
        // A user can set this channel to none while app notifications stay on; that also drops the
        // message.
        val deskNotifEnabled = nm.getNotificationChannel(DEFAULT_CHANNEL_ID)
            ?.importance != NotificationManager.IMPORTANCE_NONE
        if (!deskNotifEnabled) {
            return
        }

        // The limits are: messageId 1 to 256 chars, title 0 to 512, body 0 to 2048. A missing or
        // longer field drops the message, so a 300-char id returns here.
        val messageId = data["messageId"]?.takeIf { it.isNotEmpty() && it.length <= 256 } ?: return
        val title = data["title"]?.takeIf { it.length <= 512 } ?: return
        val body = data["body"]?.takeIf { it.length <= 2048 } ?: return

        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("whiteboard.push.fcm.target", wbJson)
        // The id's hash is the request code, so distinct ids normally get separate PendingIntents.
        // Ids with equal hashes share one, and FLAG_UPDATE_CURRENT makes the newest target extra
        // win.
        val pi = PendingIntent.getActivity(
            this, messageId.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = NotificationCompat.Builder(this, DEFAULT_CHANNEL_ID)
        builder.setSmallIcon(R.drawable.jpush_notification_icon)
        builder.setContentTitle(title)
        builder.setContentText(body)
        val style = NotificationCompat.BigTextStyle()
        style.bigText(body)
        builder.setStyle(style)
        builder.setContentIntent(pi)
        builder.setAutoCancel(true)
        val notification = builder.build()
        // Tag plus id identify the notification, so a repeated messageId replaces its earlier
        // notification instead of adding another.
        nm.notify("fcm:$messageId", messageId.hashCode(), notification)
    }

    companion object {
        private const val DEFAULT_CHANNEL_ID = "twinlore_tasks"
        private const val DEFAULT_CHANNEL_NAME = "TwinLore"

        @JvmField
        var initialized: Boolean = false

        @JvmField
        var tokenRequested: Boolean = false
    }
}
