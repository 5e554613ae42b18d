package db

import android.content.ContentValues
import android.provider.CalendarContract
import app.calendar.CalendarPlugin
import app.calendar.CalendarRequest
import app.calendar.CalendarSession
import app.calendar.NotificationTask
import java.util.TimeZone

/**
 * Runs on the plugin's executor: inserts the event into the chosen calendar through the
 * CalendarContract provider, then reports on the main thread through NotificationTask. A save
 * that fails or gives no row is reported as uncertain.
 */
class SaveEventTask(
    val plugin: CalendarPlugin,
    val request: CalendarSession,
    val draft: CalendarRequest,
    val calendarId: Long,
) : Runnable {

    override fun run() {
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, draft.title)
            put(CalendarContract.Events.DTSTART, draft.start)
            put(CalendarContract.Events.DTEND, draft.end)
            put(CalendarContract.Events.DESCRIPTION, draft.notes)
            put(CalendarContract.Events.EVENT_LOCATION, draft.location)
            // The editor shows the device time zone, so the event is stored in it.
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        }
        val saved = runCatching {
            plugin.engine.applicationContext.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values) != null
        }.getOrDefault(false)
        plugin.handler.post(NotificationTask(plugin, request, saved))
    }
}
