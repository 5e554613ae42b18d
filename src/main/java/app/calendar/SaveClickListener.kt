/*
 * Handles a tap on Save. It reads the form and the shared time refs and builds a CalendarRequest
 * that must pass isValid. It then re-checks foreground state, expiry and permission. If all pass,
 * it moves the session to "saving", locks the dialog and queues SaveEventTask on the plugin's
 * executor, which is what answers the session from then on.
 */
package app.calendar

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import db.SaveEventTask
import kotlin.jvm.internal.Ref

class SaveClickListener(
    val dialog: AlertDialog,
    val titleField: EditText,
    val notesField: EditText,
    val locationField: EditText,
    val calendarSpinner: Spinner,
    val statusText: TextView,
    val request: CalendarSession,
    val calendars: List<Destination>,
    val startTime: Ref.LongRef,
    val endTime: Ref.LongRef,
    val plugin: CalendarPlugin,
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Taps after the session ended or once saving started are ignored, so a double tap submits
        // once.
        if (plugin.pending !== request ||
            request.state != "editing"
        ) {
            return
        }
        val editing = request.draft
        val title = titleField.text.toString()
        val start = startTime.element
        val end = endTime.element
        val notes = notesField.text.toString()
        val location = locationField.text.toString()
        // Only the title is trimmed. expiresAt and the language flag carry over from the draft.
        val input = CalendarRequest(
            title.trim(),
            start,
            end,
            notes,
            location,
            editing.expiresAt,
            editing.chinese,
        ).takeIf { it.isValid() }
        // Invalid input keeps the dialog open and shows a message in the language chosen by the
        // draft.
        if (input == null) {
            statusText.text = if (request.draft.chinese) {
                "请填写标题，并检查起止时间（最长31天）。"
            } else {
                "Enter a title and check the time range (up to 31 days)."
            }
            return
        }
        // Being in the background, or reaching expiresAt, ends the session as "interrupted"
        // instead of saving.
        if (!plugin.foreground ||
            System.currentTimeMillis() >= input.expiresAt
        ) {
            plugin.finish(request, CalendarPlugin.cancelledResult("interrupted"))
            return
        }
        if (!plugin.hasCalendarPermission()) {
            plugin.finish(
                request,
                CalendarPlugin.failedResult("permission_denied"),
            )
            return
        }
        // Set before queuing the write, so cancelWithReason and onActivityPaused leave the session
        // alone from here on.
        request.state = "saving"
        dialog
            .getButton(AlertDialog.BUTTON_POSITIVE)
            .isEnabled = false
        dialog
            .getButton(AlertDialog.BUTTON_NEGATIVE)
            .isEnabled = false
        // With both buttons disabled and cancel off, the dialog cannot be dismissed while the
        // write runs.
        dialog.setCancelable(false)
        // The spinner position indexes `calendars`, so both must list the calendars in the same
        // order.
        val calendarId = calendars[calendarSpinner.selectedItemPosition].id
        plugin.executor.execute(
            SaveEventTask(
                plugin,
                request,
                input,
                calendarId,
            ),
        )
    }

}
