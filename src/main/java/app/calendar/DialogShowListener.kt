/*
 * Attaches the save handler to the editor dialog's positive button once the dialog is shown,
 * handing it every field, the shared start and end times, and the session.
 */
package app.calendar

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref

class DialogShowListener(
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
) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface) {
        // AlertDialog buttons exist only after show. A listener set directly on the button
        // replaces the default click handling, so Save no longer closes the dialog by itself and
        // SaveClickListener decides when the session ends.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
            SaveClickListener(
                dialog,
                titleField,
                notesField,
                locationField,
                calendarSpinner,
                statusText,
                request,
                calendars,
                startTime,
                endTime,
                plugin,
            ),
        )
    }

}
