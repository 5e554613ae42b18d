/*
 * Carries out one step of a calendar session on whichever thread runs it. Kind 0 reads the
 * writable calendars into Destination entries and posts a TaskRunner built with 8 back through the
 * plugin's main handler. The result is the list, or null if the query threw. The other kinds first
 * check that the session is still pending. Kind 1 always ends it as interrupted, while higher
 * kinds report an uncertain save if the session was already saving.
 */
package app.calendar

import android.provider.CalendarContract
import tasks.TaskRunner as MainThreadTask

/**
 * Work for a calendar request: kind 0 loads the writable calendars off the main
 * thread, kinds 1 and 2 end the request if it is still pending.
 */
class CalendarQueryTask(
    val plugin: CalendarPlugin,
    val request: CalendarSession,
    val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                // runCatching turns any exception, including the one raised when the cancellation
                // signal fires, into a failure that getOrNull hands on as null. A null cursor
                // becomes an empty list instead, so null marks a failure and empty means no
                // calendars.
                val result = runCatching {
                    // Only calendars the user may add events to.
                    plugin.engine.applicationContext.contentResolver.query(
                        CalendarContract.Calendars.CONTENT_URI,
                        arrayOf("_id", "calendar_displayName", "account_name", "isPrimary"),
                        "calendar_access_level >= ?",
                        arrayOf("500"),
                        "calendar_displayName ASC",
                        request.cancellation,
                    )?.use { rows ->
                        buildList {
                            while (rows.moveToNext()) {
                                // Columns follow the projection order: 0 id, 1 display name, 2
                                // account name, 3 isPrimary.
                                val id = rows.getLong(0)
                                // Blank and repeated parts are dropped. For example, name "Home"
                                // with account "Home" gives "Home", "Home" with "Personal" gives
                                // "Home · Personal", and neither present gives "Calendar".
                                val title = listOfNotNull(rows.getString(1), rows.getString(2))
                                    .filterNot {
                                        it.isBlank()
                                    }
                                    .distinct()
                                    .joinToString(" · ")
                                    .ifBlank { "Calendar" }
                                add(
                                    Destination(
                                        id,
                                        title,
                                        rows.getInt(3) == 1,
                                    ),
                                )
                            }
                        }
                    } ?: emptyList()
                }
                // The result is posted even on failure, so the main thread always learns how the
                // load ended.
                plugin.handler.post(
                    MainThreadTask(
                        8,
                        plugin,
                        request,
                        result.getOrNull(),
                    ),
                )
            }

            1 -> {
                // A session that has already ended or been replaced is left alone.
                if (plugin.pending === request) {
                    plugin.finish(request, CalendarPlugin.cancelledResult("interrupted"))
                }
            }

            else -> {
                if (plugin.pending === request) {
                    // A write may already be under way, so the outcome is reported as unknown
                    // rather than as a cancel.
                    if (request.state == "saving") {
                        plugin.markSaveUncertain(request)
                    } else {
                        plugin.finish(request, CalendarPlugin.cancelledResult("interrupted"))
                    }
                }
            }
        }
    }

}
