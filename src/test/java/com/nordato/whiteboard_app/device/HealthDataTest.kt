package com.nordato.whiteboard_app.device

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.nordato.whiteboard_app.MainActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class HealthDataTest {
    private val channel = "whiteboard/apple-device"
    private val replies = ArrayList<Any?>()
    private val result = object : MethodChannel.Result {
        override fun success(value: Any?) { replies.add(value) }
        override fun error(code: String, message: String?, details: Any?) { replies.add(code) }
        override fun notImplemented() { replies.add("notImplemented") }
    }

    /** Asks for health access from a launched MainActivity and returns the activity it starts for a result. */
    private fun requestHealthAccess(main: MainActivity): ShadowActivity.IntentForResult {
        main.flutterEngine.dartExecutor.invokeMethod(channel, "requestPermission", mapOf("source" to "health"), result)
        // The request runs on an IO thread; wait for the permission activity to be started.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(main).nextStartedActivityForResult?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no permission activity started; replies $replies")
    }

    @Test
    fun healthReadAndPermissionRequestRunThroughTheHandlerAndThePermissionActivity() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val dart = main.flutterEngine.dartExecutor
        dart.invokeMethod(channel, "configure", mapOf("ownerId" to "o1", "deviceId" to "d1"), result)
        dart.invokeMethod(channel, "read", mapOf("source" to "health", "operation" to "catalog"), result)
        shadowOf(Looper.getMainLooper()).idle()
        // Health Connect is absent here, so a health read is unavailable.
        val read = replies[1] as Map<*, *>
        assertEquals("health", read["source"])
        assertEquals("unavailable", read["status"])

        val started = requestHealthAccess(main)
        val request = started.intent
        assertEquals(52717, started.requestCode)
        assertEquals(HealthPermissionActivity::class.java.name, request.component!!.className)
        val requested = request.getStringArrayListExtra("health.permissions.requested")!!
        assertEquals(15, requested.size)
        assertTrue("android.permission.health.READ_STEPS" in requested)

        // The permission activity runs the Health Connect contract and hands back what was granted.
        val permissionActivity = Robolectric.buildActivity(HealthPermissionActivity::class.java, request).setup().get()
        val asked = shadowOf(permissionActivity).lastRequestedPermission
        assertEquals(requested.toSet(), asked.requestedPermissions.toSet())
        val grants = IntArray(asked.requestedPermissions.size) { index ->
            if (asked.requestedPermissions[index].endsWith("READ_STEPS")) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        permissionActivity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants)
        assertTrue(permissionActivity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(permissionActivity).resultCode)
        val granted = shadowOf(permissionActivity).resultIntent
        assertEquals(listOf("android.permission.health.READ_STEPS"), granted.getStringArrayListExtra("health.permissions.granted"))

        shadowOf(main).receiveResult(request, Activity.RESULT_OK, granted)
        assertEquals(mapOf("status" to "authorized"), replies.last())
        assertEquals(3, replies.size)
    }

    @Test
    fun historyGrantAloneOrACancelledScreenAnswersDenied() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val history = Intent().putStringArrayListExtra("health.permissions.granted", arrayListOf("android.permission.health.READ_HEALTH_DATA_HISTORY"))
        shadowOf(main).receiveResult(requestHealthAccess(main).intent, Activity.RESULT_OK, history)
        shadowOf(main).receiveResult(requestHealthAccess(main).intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(mapOf("status" to "denied"), mapOf("status" to "denied")), replies)
    }

    @Test
    fun permissionActivityWithNothingToRequestClosesWithoutAsking() {
        val activity = Robolectric.buildActivity(HealthPermissionActivity::class.java, Intent()).setup().get()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun privacyPageAnswersTheRationaleIntentAndClosesWhileNoPolicyIsSet() {
        val rationale = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage("com.nordato.whiteboard_app")
        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(rationale, 0)!!
        assertEquals(HealthPrivacyActivity::class.java.name, resolved.activityInfo.name)
        val activity = Robolectric.buildActivity(HealthPrivacyActivity::class.java, rationale).setup().get()
        assertTrue(activity.isFinishing)
        assertNull(activity.webView)
    }
}
