/*
 * Robolectric tests drive the device-data channel through a real MainActivity's Flutter engine,
 * sending calls with send or await and collecting each answer in a Reply. Shadows stand in for
 * permissions, location providers, sensors, the geocoder and the content providers, so each test
 * sets them up before the call that reads them. Reads answered from a worker thread come back
 * through the main looper, so await polls and idles it, while reads fed by listeners or timers
 * answer when the test delivers events or advances the looper. The tests cover configure before
 * read, one read at a time, cancel and timeout, paging and the checks on arguments and
 * permissions.
 */
package app.billing

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import android.provider.ContactsContract
import com.nordato.whiteboard_app.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowGeocoder

@RunWith(RobolectricTestRunner::class)
class DeviceDataPluginTest {
    /**
     * Keeps the last answer of one call; done turns true on any of the three outcomes, which await
     * polls, and an error keeps only its code.
     */
    private class Reply : MethodChannel.Result {
        var value: Any? = null
        var code: String? = null
        var done = false
        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { code = errorCode; done = true }
        override fun notImplemented() { code = "notImplemented"; done = true }
        /**
         * map and records assume a successful answer that is a map holding a records list; any
         * other answer makes them throw a ClassCastException.
         */
        val map get() = value as Map<*, *>
        val records get() = map["records"] as List<*>
    }

    /** Three calendars, served to the CalendarContract queries with any projection. */
    class CalendarProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns rows 1 to 3 whatever the uri, selection or sort order: the _ID
         * column holds the row number and every other column holds its name, a space and the
         * number. So the paging seen in the replies is not done here, and a null projection fails
         * on projection!!.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(projection!!).apply {
                for (id in 1..3) addRow(projection.map { if (it == CalendarContract.Calendars._ID) id else "$it $id" })
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** Contacts c1..c60, all members of one group; a name filter keeps the names ending in it. */
    class ContactsProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(projection!!).apply {
                // A uri whose first path segment is data returns all sixty ids; any other uri
                // keeps only ids listed in args whose name ends in the last path segment. For
                // example, a filter ending in c55 with 55 among the args yields only c55, while a
                // filter of 5 could match c5, c15 and c55.
                val ids = if (uri.pathSegments[0] == "data") 1..60 else (1..60).filter { "$it" in args!! && "c$it".endsWith(uri.lastPathSegment!!) }
                // DISPLAY_NAME gets c plus the id; every other requested column gets the bare id.
                for (id in ids) addRow(projection.map { if (it == ContactsContract.Contacts.DISPLAY_NAME) "c$id" else id })
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * Each test gets a fresh activity taken through setup, so the plugin answering the channel is
     * the one registered on this activity's engine.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val mainLooper = shadowOf(Looper.getMainLooper())

    /**
     * Invokes the method as if Dart sent it and idles the main looper once, so answers given at
     * once or posted to the main looper are in the Reply on return, while answers still pending on
     * a worker thread are not.
     */
    private fun send(method: String, arguments: Any?) = Reply().also {
        activity.flutterEngine.dartExecutor.invokeMethod("whiteboard/apple-device", method, arguments, it)
        mainLooper.idle()
    }

    /** Reads on the worker thread answer through the main looper. */
    private fun await(method: String, arguments: Any?) = send(method, arguments).also {
        // Polls every 5 ms for up to five seconds, idling the main looper each time so posts from
        // the worker run; past the deadline the Reply is returned unanswered and the asserts that
        // follow see no answer.
        val deadline = System.currentTimeMillis() + 5000
        while (!it.done && System.currentTimeMillis() < deadline) { Thread.sleep(5); mainLooper.idle() }
    }

    /**
     * configure must answer true; the second test shows that a read before it ends as cancelled.
     */
    private fun configure() = assertEquals(true, send("configure", mapOf("ownerId" to "o1", "deviceId" to "d1")).value)

    /**
     * Grants in the shadow application, so the plugin's permission checks pass without any
     * onRequestPermissionsResult.
     */
    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /**
     * Only the network provider is enabled, so a simulated network fix is what completes a
     * position read.
     */
    private fun enableNetworkLocation() = activity.getSystemService(LocationManager::class.java).also {
        shadowOf(it).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(it).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
    }

    private val position = mapOf("source" to "location", "operation" to "position")

    @Test
    fun positionIsReadAfterConfigureAndPermission() {
        configure()
        // Before any request the location status is not_determined.
        assertEquals("not_determined", send("permissionStatus", mapOf("source" to "location")).value)
        val permission = send("requestPermission", mapOf("source" to "location"))
        // The request went to the activity; its code and permissions are read back to answer it
        // the way the system would.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(52716, asked.requestCode)
        grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        // One granted and one denied result, with coarse location actually granted in the shadow,
        // is enough for the request to answer authorized.
        activity.onRequestPermissionsResult(52716, asked.requestedPermissions, intArrayOf(0, -1))
        assertEquals(mapOf("status" to "authorized"), permission.value)

        val manager = enableNetworkLocation()
        val read = send("read", position)
        // The read waits for a fix, so it stays unanswered until a location is simulated.
        assertFalse(read.done)
        // Time 0 gives the epoch timestamp asserted below, and the float accuracy of 20 comes back
        // as the Double 20.0.
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 52.52; longitude = 13.405; accuracy = 20f; time = 0L
        })
        mainLooper.idle()
        assertEquals("location", read.map["source"])
        assertEquals("ready", read.map["status"])
        val point = read.records.single() as Map<*, *>
        assertEquals(52.52, point["latitude"])
        assertEquals(20.0, point["horizontalAccuracyMeters"])
        assertEquals("1970-01-01T00:00:00Z", point["timestamp"])
        assertEquals("WGS84", point["coordinateSystem"])
        // cancel with no read running still answers null.
        assertNull(send("cancel", null).value)
    }

    @Test
    fun readsWaitForConfigureRunOneAtATimeAndEndByCancelOrTimeout() {
        // Permission and provider are ready first, so the missing configure is the only reason the
        // first read is cancelled.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        enableNetworkLocation()
        assertEquals("cancelled", send("read", position).map["status"])
        configure()
        // While first is open, a second read is answered cancelled at once and a new configure
        // fails with code busy.
        val first = send("read", position)
        assertEquals("cancelled", send("read", position).map["status"])
        assertEquals("busy", send("configure", mapOf("ownerId" to "o2", "deviceId" to "d2")).code)
        // The contacts request stays pending; the single cancel then ends both it and the open
        // read with cancelled.
        val permission = send("requestPermission", mapOf("source" to "contacts"))
        assertNull(send("cancel", null).value)
        assertEquals("cancelled", first.map["status"])
        assertEquals(mapOf("status" to "cancelled"), permission.value)

        val late = send("read", position)
        // With no fix delivered, advancing the looper 15 seconds passes the read's time limit, so
        // it ends timed_out.
        mainLooper.idleFor(Duration.ofSeconds(15))
        assertEquals("timed_out", late.map["status"])
    }

    @Test
    fun argumentsAndPermissionsAreChecked() {
        configure()
        // A missing source is an argument error with code invalid, while an unknown source such as
        // photos is a normal answer of unavailable.
        assertEquals("invalid", send("permissionStatus", emptyMap<String, Any?>()).code)
        assertEquals(mapOf("status" to "unavailable"), send("requestPermission", mapOf("source" to "photos")).value)
        val calendar = send("requestPermission", mapOf("source" to "event"))
        // The calendar request is still open, so a second request fails with code in_progress.
        assertEquals("in_progress", send("requestPermission", mapOf("source" to "contacts")).code)
        // The reported grant is not trusted: the permission itself is checked again.
        activity.onRequestPermissionsResult(52716, arrayOf(Manifest.permission.READ_CALENDAR), intArrayOf(0))
        // READ_CALENDAR was never granted in the shadow, so the answer is denied and a calendar
        // read then answers permission_required.
        assertEquals(mapOf("status" to "denied"), calendar.value)
        assertEquals("permission_required", send("read", mapOf("source" to "event", "operation" to "calendars")).map["status"])

        grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        enableNetworkLocation()
        // Only coarse location is granted, so asking for precise accuracy is refused with reason
        // precise_location_not_granted.
        val precise = send("read", position + mapOf("accuracy" to "precise")).map
        assertEquals(listOf("permission_required", "precise_location_not_granted"), listOf(precise["status"], precise["reason"]))
        // A cursor on a location read is refused with reason use_offset_pagination.
        assertEquals("use_offset_pagination", send("read", position + mapOf("cursor" to "c1")).map["reason"])
    }

    @Test
    fun catalogPagesTheAssetOperations() {
        configure()
        // Offset 1 with limit 2 gives the second and third entries and nextOffset 3, that is 1 +
        // 2; offset 3 gives the one remaining entry with no nextOffset, and offset 4 is past the
        // end, so the location catalog holds four entries.
        val page = send("read", mapOf("source" to "location", "operation" to "catalog", "offset" to 1, "limit" to 2))
        assertEquals(listOf("heading", "geocode"), page.records.map { (it as Map<*, *>)["operation"] })
        assertEquals(3, page.map["nextOffset"])
        val heading = page.records[0] as Map<*, *>
        // With no sensors added, heading is listed for android but as unavailable on this device,
        // with its read grant not_determined.
        assertEquals(listOf("android", "unavailable", "not_determined"), listOf(heading["sdk"], heading["deviceAvailability"], heading["readGrant"]))
        val last = send("read", mapOf("source" to "location", "operation" to "catalog", "offset" to 3))
        assertEquals(1, last.records.size)
        assertFalse(last.map.containsKey("nextOffset"))
        assertEquals("no_data", send("read", mapOf("source" to "location", "operation" to "catalog", "offset" to 4)).map["status"])

        val sensors = shadowOf(activity.getSystemService(SensorManager::class.java))
        // Only a game rotation vector sensor exists, so acceleration is unavailable and device
        // motion lists just the arbitrary reference frame.
        sensors.addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_GAME_ROTATION_VECTOR).build())
        val motion = send("read", mapOf("source" to "motion", "operation" to "catalog")).records.associateBy { (it as Map<*, *>)["operation"] }
        assertEquals("unavailable", (motion["acceleration"] as Map<*, *>)["deviceAvailability"])
        assertEquals(listOf("arbitrary"), (motion["device_motion"] as Map<*, *>)["referenceFrames"])
    }

    @Test
    fun motionSamplesAreThrottledAndInvalidValuesEndTheRead() {
        configure()
        val manager = activity.getSystemService(SensorManager::class.java)
        val sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()
        shadowOf(manager).addSensor(sensor)
        val acceleration = mapOf("source" to "motion", "operation" to "acceleration")
        // A lookback on a live sensor read is refused with reason
        // live_sensors_do_not_provide_history.
        assertEquals("live_sensors_do_not_provide_history", send("read", acceleration + mapOf("lookbackDays" to 1)).map["reason"])
        fun event(nanos: Long, x: Float) = SensorEventBuilder.newBuilder(sensor, floatArrayOf(x, 0f, 9.8f)).setTimestamp(nanos).build()

        val read = send("read", acceleration + mapOf("durationSeconds" to 1, "intervalSeconds" to 0.1))
        // With a 0.1 s interval, the sample at 1.050 s is 50 ms after the kept one at 1.000 s and
        // is dropped, while the one at 1.200 s is 200 ms after it and is kept, leaving x values 1
        // and 3.
        shadowOf(manager).sendSensorEventToListeners(event(1_000_000_000, 1f))
        shadowOf(manager).sendSensorEventToListeners(event(1_050_000_000, 2f))
        shadowOf(manager).sendSensorEventToListeners(event(1_200_000_000, 3f))
        // Advancing one second ends the one-second read, after which no sensor listener remains
        // registered.
        mainLooper.idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(1.0, 3.0), read.records.map { ((it as Map<*, *>)["values"] as List<*>)[0] })
        assertEquals("m/s\u00b2", (read.records[0] as Map<*, *>)["unit"])
        assertTrue(shadowOf(manager).listeners.isEmpty())

        val invalid = send("read", acceleration)
        // A NaN value ends the read at once as unavailable with reason invalid_sensor_value.
        shadowOf(manager).sendSensorEventToListeners(event(2_000_000_000, Float.NaN))
        assertEquals(listOf("unavailable", "invalid_sensor_value"), listOf(invalid.map["status"], invalid.map["reason"]))
    }

    @Test
    fun workerReadsPageCalendarsAndRefuseBadArguments() {
        configure()
        // Calendar, contact and geocode reads answer from the worker thread, so this test uses
        // await throughout.
        grant(Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_COARSE_LOCATION)
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        val calendars = mapOf("source" to "event", "operation" to "calendars")
        val first = await("read", calendars + mapOf("limit" to 2))
        // The provider gives longs, but ids come back as strings; limit 2 yields ids 1 and 2 with
        // nextOffset 2, and offset 2 yields the last id with no nextOffset.
        assertEquals(listOf("1", "2"), first.records.map { (it as Map<*, *>)["id"] })
        assertEquals(2, first.map["nextOffset"])
        val rest = await("read", calendars + mapOf("offset" to 2))
        assertEquals(listOf("3"), rest.records.map { (it as Map<*, *>)["id"] })
        assertFalse(rest.map.containsKey("nextOffset"))
        val reversed = mapOf("start" to "2024-02-01T00:00:00Z", "end" to "2024-01-01T00:00:00Z")
        // An end before the start fails the events read.
        assertEquals("failed", await("read", mapOf("source" to "event", "operation" to "events") + reversed).map["status"])

        val contact = mapOf("source" to "contacts", "operation" to "contact")
        // 101 contact ids fail the read, as do a non-numeric id and a search of only a space.
        assertEquals("failed", await("read", contact + mapOf("contactIds" to (1..101).map { "$it" })).map["status"])
        assertEquals("failed", await("read", contact + mapOf("contactIds" to listOf("1", "x"))).map["status"])
        assertEquals("failed", await("read", mapOf("source" to "contacts", "operation" to "search", "search" to " ")).map["status"])
        // A name search within a group finds members past the first page of the group.
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        // The provider answers the filter query only with ids the plugin passes in args, so c55
        // comes back only if the plugin passed id 55 taken from the group's members.
        val member = await("read", mapOf("source" to "contacts", "operation" to "search", "search" to "c55", "groupId" to "9", "fields" to listOf("name")))
        assertEquals(listOf("c55"), member.records.map { (it as Map<*, *>)["displayName"] })

        // A reverse geocode without a longitude fails.
        assertEquals("failed", await("read", mapOf("source" to "location", "operation" to "reverse_geocode", "latitude" to 1.0)).map["status"])
        // With no geocoder present, a geocode answers unavailable rather than failed.
        ShadowGeocoder.setIsPresent(false)
        assertEquals("unavailable", await("read", mapOf("source" to "location", "operation" to "geocode", "address" to "x")).map["status"])
    }
}
