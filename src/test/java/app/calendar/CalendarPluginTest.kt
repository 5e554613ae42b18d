/*
 * Robolectric tests of the calendar_create action on the native-actions channel, driven through a
 * real MainActivity whose Flutter engine holds the CalendarPlugin. execute sends a fixed event
 * starting an hour from now, overridden by the given args, and the Reply collects every answer, so
 * a test can check that exactly one came. Once permitted, the plugin works on its executor and
 * posts an editor dialog; settle drains both, pick and click drive the editor and its pickers, and
 * saving inserts into TestCalendarProvider. The tests cover a save, a denial, invalid or busy
 * requests, cancel, user cancel, going to the background and a save that returns no row.
 */
package app.calendar

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import android.widget.Button
import android.view.View
import android.view.ViewGroup
import com.nordato.whiteboard_app.MainActivity
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** The calendar provider of these tests: one writable calendar; inserts are recorded. */
class TestCalendarProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Every query answers one row of four values whatever is asked; MatrixCursor throws if the
     * projection does not have exactly four columns.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(projection).apply { addRow(arrayOf(3L, "Work", "me@example.com", 1)) }
    /**
     * Every insert is recorded, then answered with row 9, or with null when saveWorks is false.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        inserted.add(values!!)
        return if (saveWorks) ContentUris.withAppendedId(uri, 9) else null
    }
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    /**
     * This state is shared by every provider instance and every test, so provider() resets it
     * before each one.
     */
    companion object {
        val inserted = ArrayList<ContentValues>()
        var saveWorks = true
    }
}

/** Records what Android answers Dart. */
class Reply : MethodChannel.Result {
    /**
     * Every answer is kept in order, an error as error: plus its code, so a duplicate answer would
     * show as a second entry.
     */
    val values = ArrayList<Any?>()
    override fun success(result: Any?) { values.add(result) }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { values.add("error:$errorCode") }
    override fun notImplemented() { values.add("notImplemented") }
}

@RunWith(RobolectricTestRunner::class)
class CalendarPluginTest {
    /**
     * The activity is set up and given window focus before the tests drive its dialogs.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
    private val activity = controller.get()
    private val dart = activity.flutterEngine.dartExecutor
    private val plugin = activity.flutterEngine.plugins.get(CalendarPlugin::class.java) as CalendarPlugin
    /**
     * One hour ahead, so the default event and its expiresAt lie in the future.
     */
    private val start = System.currentTimeMillis() + 3_600_000

    @Before
    fun provider() {
        // Registers a fresh provider under the calendar authority before each test and clears what
        // earlier tests left.
        Robolectric.buildContentProvider(TestCalendarProvider::class.java).create(CalendarContract.AUTHORITY)
        TestCalendarProvider.inserted.clear()
        TestCalendarProvider.saveWorks = true
    }

    private fun grant() = shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

    private fun execute(args: Map<String, Any?> = mapOf()) = Reply().also {
        // The title has surrounding spaces, which the save trims; the end is half an hour after
        // the start, and expiresAt equals the start.
        val event = mapOf("kind" to "calendar_create", "title" to " Standup ", "start" to start, "end" to start + 1_800_000,
            "notes" to "Agenda", "location" to "Room 2", "expiresAt" to start, "languageCode" to "en")
        dart.invokeMethod("whiteboard/native-actions", "execute", event + args, it)
    }

    /** Lets the plugin's executor finish its queued work and runs what it posted. */
    private fun settle() {
        // Waits for an empty task submitted after the work already queued, then idles the main
        // looper so whatever that work posted, such as the editor, runs.
        plugin.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun editor() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Dialog buttons answer through a message on the main looper. */
    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pick(editor: AlertDialog, label: String, hour: Int, minute: Int) {
        fun buttons(view: View): List<View> =
            if (view is ViewGroup) (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) } else listOf(view)
        // Walks the editor's view tree for the button labelled with the label and a colon; its
        // click opens a date picker and then a time picker, and updateDate takes a zero-based
        // month.
        buttons(editor.window!!.decorView).filterIsInstance<Button>().first { it.text.startsWith("$label:") }.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2031, 4, 6); click(this, DatePickerDialog.BUTTON_POSITIVE) }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(hour, minute); click(this, TimePickerDialog.BUTTON_POSITIVE) }
    }

    @Test
    fun executeOpensEditorWithPickersAndSavesEvent() {
        grant()
        val reply = execute()
        settle()
        val editor = editor()
        pick(editor, "Start", 9, 30)
        pick(editor, "End", 10, 15)
        click(editor, AlertDialog.BUTTON_POSITIVE)
        settle()

        // Builds the expected millis in the default time zone for the picked day, so the saved
        // start and end follow the picker choices, not the requested start.
        val at = { h: Int, m: Int -> Calendar.getInstance().apply { set(2031, 4, 6, h, m, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis }
        val values = TestCalendarProvider.inserted.single()
        // Calendar id 3 is the id in the provider's only row.
        assertEquals(3L, values.getAsLong(CalendarContract.Events.CALENDAR_ID))
        assertEquals("Standup", values.getAsString(CalendarContract.Events.TITLE))
        assertEquals(at(9, 30), values.getAsLong(CalendarContract.Events.DTSTART))
        assertEquals(at(10, 15), values.getAsLong(CalendarContract.Events.DTEND))
        assertEquals("Agenda", values.getAsString(CalendarContract.Events.DESCRIPTION))
        assertEquals("Room 2", values.getAsString(CalendarContract.Events.EVENT_LOCATION))
        // Exactly one answer came, a success, and the plugin no longer holds a pending request.
        assertEquals(listOf(mapOf("status" to "succeeded", "result" to mapOf("kind" to "calendar_create", "saved" to true))), reply.values)
        assertNull(plugin.pending)
    }

    @Test
    fun permissionDeniedFailsTheRequest() {
        val reply = execute()
        // Without a grant the plugin asks for both calendar permissions under its request code;
        // denying both answers failed with permission_denied.
        assertEquals(7421, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(7421, arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(mapOf("status" to "failed", "reason" to "permission_denied")), reply.values)
    }

    @Test
    fun invalidOrBusyRequestsAreUnavailableAndCancelInterrupts() {
        val unavailable = mapOf("status" to "failed", "reason" to "unavailable")
        // An end equal to the start, a blank title and an expiresAt already past each fail at once
        // as unavailable, and so does a second execute while the first is still pending.
        assertEquals(listOf(unavailable), execute(mapOf("end" to start)).values)
        assertEquals(listOf(unavailable), execute(mapOf("title" to "  ")).values)
        assertEquals(listOf(unavailable), execute(mapOf("expiresAt" to System.currentTimeMillis() - 1)).values)
        val first = execute()
        assertEquals(listOf(unavailable), execute().values)
        val cancel = Reply()
        // cancel answers null and ends the pending request as cancelled with reason interrupted.
        dart.invokeMethod("whiteboard/native-actions", "cancel", null, cancel)
        assertEquals(listOf(null), cancel.values)
        assertEquals(listOf(mapOf("status" to "cancelled", "reason" to "interrupted")), first.values)
    }

    @Test
    fun editorCancelButtonAndBackgroundEndTheRequest() {
        grant()
        val cancelled = execute()
        settle()
        // The editor's negative button answers user_cancelled, and pausing the activity while the
        // editor is open answers background.
        click(editor(), AlertDialog.BUTTON_NEGATIVE)
        assertEquals(listOf(mapOf("status" to "cancelled", "reason" to "user_cancelled")), cancelled.values)

        val paused = execute()
        settle()
        controller.pause()
        assertEquals(listOf(mapOf("status" to "cancelled", "reason" to "background")), paused.values)
    }

    @Test
    fun saveWithoutRowIsUncertain() {
        grant()
        // The provider returns no row for the insert, so the request ends with the
        // calendar_save_uncertain error instead of a success.
        TestCalendarProvider.saveWorks = false
        val reply = execute()
        settle()
        click(editor(), AlertDialog.BUTTON_POSITIVE)
        settle()
        assertEquals(listOf("error:calendar_save_uncertain"), reply.values)
    }
}
