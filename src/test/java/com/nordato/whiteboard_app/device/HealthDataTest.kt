/*
 * Drives the whiteboard/apple-device channel with source health through MainActivity's engine,
 * against a Health Connect store that the test fills itself. It covers permission status and the
 * read operations catalog, samples with cursor paging, series and statistics. It also covers the
 * permission flow: MainActivity starts HealthPermissionActivity for a result, that activity asks
 * for the listed permissions and returns the granted ones, and the reply to Dart follows from
 * them. A separate activity answers the Health Connect rationale intent. Every reply lands in one
 * shared list in arrival order, and the helpers wait on that list.
 */
package com.nordato.whiteboard_app.device

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import com.nordato.whiteboard_app.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.time.Instant
import kotlinx.coroutines.runBlocking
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
    /**
     * Shared by all calls in a test. Error codes and notImplemented are stored as strings beside
     * real results.
     */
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
            // Returns the first activity started for a result; the shadow hands each one out once.
            shadowOf(main).nextStartedActivityForResult?.let { return it }
            Thread.sleep(20)
        }
        // The failure lists the replies so far, for instance an error that was answered instead of
        // starting the activity.
        throw AssertionError("no permission activity started; replies $replies")
    }

    /** Sends one call as Dart would and waits for its reply; health reads answer from a coroutine. */
    private fun call(main: MainActivity, method: String, arguments: Map<String, Any?>): Any? {
        // A new reply is recognised by the list growing past this count.
        val count = replies.size
        main.flutterEngine.dartExecutor.invokeMethod(channel, method, arguments, result)
        val deadline = System.currentTimeMillis() + 10_000
        while (replies.size == count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // On timeout this returns an earlier reply, or throws if there has been none.
        return replies.last()
    }

    @Test
    fun healthReadsAnswerFromTheDevicesStoreForTheGrantedTypes() {
        val app = RuntimeEnvironment.getApplication()
        val start = Instant.parse("2026-03-01T08:00:00Z")
        // Relative to start: 1200 steps over the first hour, 800 steps from two hours to two and a
        // half hours after start, and one heart-rate record over ten minutes with samples 70 and
        // 90.
        runBlocking {
            HealthConnectClient.getOrCreate(app).insertRecords(listOf(
                StepsRecord(start, null, start.plusSeconds(3600), null, 1200, Metadata.manualEntry()),
                StepsRecord(start.plusSeconds(7200), null, start.plusSeconds(9000), null, 800, Metadata.manualEntry()),
                HeartRateRecord(start, null, start.plusSeconds(600), null, listOf(HeartRateRecord.Sample(start, 70), HeartRateRecord.Sample(start.plusSeconds(300), 90)), Metadata.manualEntry()),
            ))
        }
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        call(main, "configure", mapOf("ownerId" to "o1", "deviceId" to "d1"))
        fun read(vararg args: Pair<String, Any?>) =
            call(main, "read", mapOf("source" to "health", "start" to "2026-03-01T00:00:00Z", "end" to "2026-03-02T00:00:00Z", *args)) as Map<*, *>
        fun values(reply: Map<*, *>) = (reply["records"] as List<*>).map { (it as Map<*, *>)["value"] }
        // Before any health permission is held the status is not_determined. Granting read access
        // to steps and heart rate makes it authorized.
        assertEquals("not_determined", call(main, "permissionStatus", mapOf("source" to "health")))
        for (permission in listOf("READ_STEPS", "READ_HEART_RATE")) {
            app.packageManager.grantRuntimePermission(app.packageName, "android.permission.health.$permission", Process.myUserHandle())
        }
        assertEquals("authorized", call(main, "permissionStatus", mapOf("source" to "health")))

        // The catalog is limited to five entries; two of them report an authorized read grant and
        // the rest not_determined.
        val catalog = read("operation" to "catalog", "limit" to 5)
        assertEquals("ready", catalog["status"])
        assertEquals(listOf("authorized", "not_determined", "not_determined", "not_determined", "authorized"), (catalog["records"] as List<*>).map { (it as Map<*, *>)["readGrant"] })
        // With limit 1 the read returns the 1200-step record and a cursor. Passing that cursor
        // returns the 800-step record, and a null nextCursor marks the end.
        val first = read("operation" to "samples", "typeIdentifier" to "StepsRecord", "limit" to 1)
        assertEquals(listOf(1200L), values(first))
        val second = read("operation" to "samples", "typeIdentifier" to "StepsRecord", "limit" to 1, "cursor" to first["nextCursor"])
        assertEquals(listOf(800L), values(second))
        assertNull(second["nextCursor"])
        // series takes the sampleId of the single heart-rate record and lists its individual
        // samples, 70 and 90, as Long values.
        val heartRate = (read("operation" to "samples", "typeIdentifier" to "HeartRateRecord")["records"] as List<*>).single() as Map<*, *>
        assertEquals(listOf(70L, 90L), values(read("operation" to "series", "typeIdentifier" to "HeartRateRecord", "sampleId" to heartRate["sampleId"])))
        // Steps 08:30 to 10:15 count half of the first record and half of the second.
        assertEquals(listOf(1000L), values(read("operation" to "statistics", "typeIdentifier" to "StepsRecord", "aggregation" to "sum", "start" to "2026-03-01T08:30:00Z", "end" to "2026-03-01T10:15:00Z")))
        // The sum above is 600 of the 1200 steps in the first hour plus 400 of the 800 in the
        // later half hour, 1000 in all. The heart-rate average is (70 + 90) / 2 = 80.
        assertEquals(listOf(80L), values(read("operation" to "statistics", "typeIdentifier" to "HeartRateRecord", "aggregation" to "average")))
        // Distance read access was never granted, so this read answers with status
        // permission_required instead of records.
        assertEquals("permission_required", read("operation" to "samples", "typeIdentifier" to "DistanceRecord")["status"])
    }

    @Test
    fun permissionRequestRunsThroughThePermissionActivity() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        // MainActivity sends request code 52717 to HealthPermissionActivity, with 15 permissions
        // in the list extra; READ_STEPS is among them.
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
        // The permission activity asks for exactly the set it was handed, order aside.
        assertEquals(requested.toSet(), asked.requestedPermissions.toSet())
        // Only READ_STEPS is granted; every other permission is denied.
        val grants = IntArray(asked.requestedPermissions.size) { index ->
            if (asked.requestedPermissions[index].endsWith("READ_STEPS")) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        permissionActivity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants)
        // On the result the activity finishes with RESULT_OK and lists only the granted permission
        // under the granted extra.
        assertTrue(permissionActivity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(permissionActivity).resultCode)
        val granted = shadowOf(permissionActivity).resultIntent
        assertEquals(listOf("android.permission.health.READ_STEPS"), granted.getStringArrayListExtra("health.permissions.granted"))

        // Handing that result back to MainActivity answers the original request, and one granted
        // read type is enough for authorized. The request had sent no reply before this.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, granted)
        assertEquals(listOf(mapOf("status" to "authorized")), replies)
    }

    @Test
    fun historyGrantAloneOrACancelledScreenAnswersDenied() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val history = Intent().putStringArrayListExtra("health.permissions.granted", arrayListOf("android.permission.health.READ_HEALTH_DATA_HISTORY"))
        // Two requests run in a row: a result granting only READ_HEALTH_DATA_HISTORY, then a
        // cancelled one with no data. Each answers denied.
        shadowOf(main).receiveResult(requestHealthAccess(main).intent, Activity.RESULT_OK, history)
        shadowOf(main).receiveResult(requestHealthAccess(main).intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(mapOf("status" to "denied"), mapOf("status" to "denied")), replies)
    }

    @Test
    fun permissionActivityWithNothingToRequestClosesWithoutAsking() {
        // An intent with no permission list leaves nothing to ask, so the activity finishes
        // without requesting or starting anything.
        val activity = Robolectric.buildActivity(HealthPermissionActivity::class.java, Intent()).setup().get()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun privacyPageAnswersTheRationaleIntentAndClosesWhileNoPolicyIsSet() {
        // The rationale action, limited to this app's package, must resolve to
        // HealthPrivacyActivity through the manifest.
        val rationale = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage("com.nordato.whiteboard_app")
        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(rationale, 0)!!
        assertEquals(HealthPrivacyActivity::class.java.name, resolved.activityInfo.name)
        val activity = Robolectric.buildActivity(HealthPrivacyActivity::class.java, rationale).setup().get()
        // Launched with that intent, the activity finishes straight away and its webView stays
        // null.
        assertTrue(activity.isFinishing)
        assertNull(activity.webView)
    }
}
