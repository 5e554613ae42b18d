/*
 * Exercises push support under Robolectric through the whiteboard/push method channel on
 * MainActivity's engine, the FCM service and the JPush receiver. Configuration from Dart picks a
 * provider and writes accepted, enabled, provider and owner into a private preferences file. The
 * services read that file to decide whether an incoming message belongs to the current owner and
 * may be shown. Opening a shown notification stores a target there and sends changed to Dart, and
 * takeTarget hands that target out once. Process-wide flags on PushPlugin and FcmPushService are
 * reset before each test, so no test inherits another's state.
 */
package com.nordato.whiteboard_app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.service.JPushMessageReceiver
import com.google.firebase.messaging.RemoteMessage
import com.nordato.whiteboard_app.push.FcmPushService
import com.nordato.whiteboard_app.push.PushReceiver
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import launcher.installPlayServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import push.PushPlugin
import standins.PlayServicesStandIn

/** The push channel, FCM and JPush. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the file the push code keeps its settings in. Tests read it to see what
     * configuration stored, and write it to fake an earlier configuration.
     */
    private val prefs = app.getSharedPreferences("whiteboard.push.transport.v1", Context.MODE_PRIVATE)
    /**
     * A getter, so each use looks up the notification manager's shadow afresh.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!)

    /**
     * Holds the last answer: pending until the channel replies, then the result, an error code or
     * notImplemented.
     */
    private class Reply : MethodChannel.Result {
        var value: Any? = "pending"
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = errorCode }
        override fun notImplemented() { value = "notImplemented" }
    }

    @Before
    fun resetProcessState() {
        PushPlugin.jpushStarted = false
        PushPlugin.activityResumed = false
        FcmPushService.initialized = false
        FcmPushService.tokenRequested = false
    }

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun DartExecutor.push(method: String, args: Any? = null) = Reply().also { invokeMethod("whiteboard/push", method, args, it) }

    /**
     * Sends configurePush with the consent flag, owner, provider map and enabled flag. A null
     * owner or provider map is passed through as null.
     */
    private fun DartExecutor.configure(owner: String?, providers: Map<String, Boolean>?, enabled: Boolean = true, accepted: Boolean = true) =
        push("configurePush", mapOf("privacyAccepted" to accepted, "ownerId" to owner, "providers" to providers, "enabled" to enabled))

    /**
     * Counts changed calls recorded on the push channel, which is how often Dart was told the push
     * state moved.
     */
    private fun DartExecutor.toldChanged() = calls.count { it.channel == "whiteboard/push" && (it.message as MethodCall).method == "changed" }

    /**
     * Writes the stored configuration directly, as if configurePush had accepted this provider and
     * owner. This lets the services run without a launched activity.
     */
    private fun register(provider: String, owner: String) =
        prefs.edit().putBoolean("accepted", true).putBoolean("enabled", true).putString("provider", provider).putString("owner", owner).apply()

    /**
     * Builds a data payload in which the whiteboard value is a JSON string naming the owner.
     * displayForeground is added only when given, because listOfNotNull drops the null pair.
     */
    private fun fcmData(owner: String, id: String, displayForeground: String? = null) =
        mapOf("whiteboard" to "{\"ownerId\":\"$owner\",\"board\":\"b1\"}", "messageId" to id, "title" to "Board", "body" to "Changed") +
            listOfNotNull(displayForeground?.let { "displayForeground" to it })

    private fun fcmMessage(owner: String, id: String, displayForeground: String? = null) =
        RemoteMessage.Builder("sender@fcm.googleapis.com").setData(fcmData(owner, id, displayForeground)).build()

    /**
     * Feeds the receiver a notification callback whose extras JSON names the owner.
     */
    private fun jpushArrives(id: Int, owner: String) = PushReceiver().onReceive(
        app,
        Intent(JPushMessageReceiver.ACTION).putExtra("callback", "notification").putExtra("id", id).putExtra("title", "Board")
            .putExtra("extras", "{\"whiteboard\":{\"ownerId\":\"$owner\"}}"),
    )

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main thread until done() holds, or 10 s at most (the libraries work on their own threads). */
    private fun waitFor(done: () -> Boolean) {
        // Polls every 20 ms. On timeout it returns quietly, and the caller's next assertion
        // reports the failure.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun pushChannelConfiguresReportsStateAndTellsDartChanged() {
        val controller = launch()
        val dart = controller.get().flutterEngine.dartExecutor
        // configurePush answers with a null success. With jpush offered, jpush becomes the
        // provider and its registration id is reported as the token.
        assertNull(dart.configure("owner-1", mapOf("jpush" to true)).value)
        val state = dart.push("state").value as Map<*, *>
        assertEquals("jpush", state["pushProvider"])
        assertEquals(true, state["pushAvailable"])
        assertEquals("allowed", state["permission"])
        assertEquals(JPushInterface.getRegistrationID(app), state["token"])
        // The changed call is counted only after the main looper has run.
        idle()
        assertTrue(dart.toldChanged() > 0)
        // Nothing has been opened yet, so there is no target to take.
        assertNull(dart.push("takeTarget").value)
        assertNull(dart.push("openSettings").value)
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(controller.get()).nextStartedActivity.action)
        // Methods the channel does not know fall through to notImplemented.
        assertEquals("notImplemented", dart.push("unknown").value)
    }

    @Test
    fun requestPermissionAsksWithCode9167AndAnswersBusyStateAndCancelled() {
        val activity = launch().get()
        val dart = activity.flutterEngine.dartExecutor
        dart.configure("owner-1", mapOf("jpush" to true))
        // The first request stays unanswered until the permission result arrives. A second request
        // sent meanwhile is refused as busy.
        val first = dart.push("requestPermission")
        assertEquals(9167, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals("permission_busy", dart.push("requestPermission").value)
        // Granting answers the first request with the full state map, with permission set to
        // allowed.
        activity.onRequestPermissionsResult(9167, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("allowed", (first.value as Map<*, *>)["permission"])
        // Asked before and no rationale to show: denied for good, so the settings open instead.
        assertTrue(dart.push("requestPermission").value is Map<*, *>)
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(activity).nextStartedActivity.action)

        // With a rationale to show, the permission is asked for again. Destroying the activity
        // before any result answers the waiting call with permission_cancelled.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        val controller = launch()
        val pending = controller.get().flutterEngine.dartExecutor.push("requestPermission")
        assertEquals("pending", pending.value)
        controller.pause().stop().destroy()
        assertEquals("permission_cancelled", pending.value)
    }

    @Test
    fun configurePushChoosesProviderGatesEnablingAndStopsJPush() {
        val dart = launch().get().flutterEngine.dartExecutor
        // FCM needs Play services, which this device lacks.
        dart.configure("owner-1", mapOf("fcm" to true, "jpush" to true))
        // fcm is offered but cannot be used here, so jpush is picked and enabled.
        assertEquals("jpush", prefs.getString("provider", null))
        assertTrue(prefs.getBoolean("enabled", false))
        // When only an unusable provider is offered, nothing can be enabled.
        dart.configure("owner-1", mapOf("fcm" to true))
        assertFalse(prefs.getBoolean("enabled", true))
        // An empty owner also leaves push disabled, even with jpush available.
        dart.configure("", mapOf("jpush" to true))
        assertFalse(prefs.getBoolean("enabled", true))

        val manager = app.getSystemService(NotificationManager::class.java)!!
        val shown = Notification.Builder(app, "twinlore_tasks").setSmallIcon(1).build()
        // Switching to owner-2 removes the notification tagged fcm:a and keeps the one tagged
        // other.
        manager.notify("fcm:a", 1, shown)
        manager.notify("other", 2, shown)
        dart.configure("owner-2", mapOf("jpush" to true))
        assertEquals(listOf("other"), manager.activeNotifications.map { it.tag })

        assertNotNull((dart.push("state").value as Map<*, *>)["token"])
        // Disabling stops JPush and drops the token from the state, yet jpushStarted stays true.
        // Only withdrawing consent clears it.
        dart.configure("owner-2", mapOf("jpush" to true), enabled = false)
        assertTrue(JPushInterface.isPushStopped(app))
        assertNull((dart.push("state").value as Map<*, *>)["token"])
        assertTrue(PushPlugin.jpushStarted)
        dart.configure("owner-2", mapOf("jpush" to true), accepted = false)
        assertFalse(PushPlugin.jpushStarted)
    }

    @Test
    fun withPlayServicesFcmIsChosenItsTokenStoredAndADataMessageTapStoresTheTarget() {
        // With Play services installed, fcm wins over jpush when both are offered.
        installPlayServices()
        val controller = launch()
        val dart = controller.get().flutterEngine.dartExecutor
        dart.configure("owner-1", mapOf("fcm" to true, "jpush" to true))
        assertEquals("fcm", prefs.getString("provider", null))
        // The state asks Play services for a token; it comes back on the main thread.
        dart.push("state")
        // The token arrives asynchronously, so the test waits for it to be stored before comparing
        // it with what state reports.
        waitFor { prefs.getString("fcm_token", null) != null }
        assertNotNull(prefs.getString("fcm_token", null))
        assertEquals(prefs.getString("fcm_token", null), (dart.push("state").value as Map<*, *>)["token"])
        val service = Robolectric.buildService(FcmPushService::class.java).create().get()
        // A new token from FCM overwrites the stored one.
        service.onNewToken("token-1")
        assertEquals("token-1", prefs.getString("fcm_token", null))
        // Pausing takes the app out of the foreground, where messages without displayForeground
        // are dropped.
        controller.pause()
        // Play services delivers it to the app's receiver, which hands it to FcmPushService.
        PlayServicesStandIn.deliver(app, fcmData("owner-1", "m1"))
        waitFor { notifications.allNotifications.isNotEmpty() }
        // Notifications are keyed by the tag fcm: plus the message id, and by the message id's
        // hashCode.
        val notification = notifications.getNotification("fcm:m1", "m1".hashCode())

        // The tap brings the running singleTop MainActivity the notification's intent.
        controller.newIntent(shadowOf(notification.contentIntent).savedIntent).resume()
        idle()
        assertEquals(1, dart.toldChanged())
        // The stored target comes back as FCM stored it: {"whiteboard": <the message's target>}.
        assertEquals(setOf("whiteboard"), (dart.push("takeTarget").value as Map<*, *>).keys)
        // takeTarget removes the target, so a second call answers null.
        assertNull(dart.push("takeTarget").value)
    }

    @Test
    fun fcmMessageIsDroppedForAnotherOwnerTooLongIdOrInTheForeground() {
        register("fcm", "owner-1")
        val service = Robolectric.buildService(FcmPushService::class.java).create().get()
        // Three messages are dropped: one for owner-2, one with a 257-character id, and one that
        // arrives after launch has put the activity in the foreground. Only displayForeground lets
        // a message through in the foreground.
        service.onMessageReceived(fcmMessage("owner-2", "a"))
        service.onMessageReceived(fcmMessage("owner-1", "x".repeat(257)))
        launch()
        service.onMessageReceived(fcmMessage("owner-1", "b"))
        assertEquals(0, notifications.allNotifications.size)
        service.onMessageReceived(fcmMessage("owner-1", "c", displayForeground = "1"))
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun jpushShowsOnlyTheOwnersNotificationsAndAnOpenedOneOpensMainActivity() {
        register("jpush", "owner-1")
        val dart = launch().get().flutterEngine.dartExecutor
        // Only the owner-1 message is shown; single() fails if there are none or several.
        jpushArrives(1, "owner-2")
        jpushArrives(2, "owner-1")
        val shown = notifications.allNotifications.single()

        // Opening is simulated by handing the notification's saved intent back to the receiver.
        // The receiver stores the extras JSON as the target, starts MainActivity with the flags
        // checked below and tells Dart once.
        PushReceiver().onReceive(app, shadowOf(shown.contentIntent).savedIntent)
        idle()
        assertEquals("{\"whiteboard\":{\"ownerId\":\"owner-1\"}}", prefs.getString("target", null))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(0x34000000, started.flags)
        assertEquals(1, dart.toldChanged())
    }
}
