package app.calendar

import android.app.AlertDialog
import android.app.Dialog
import android.os.CancellationSignal
import io.flutter.plugin.common.MethodChannel

/**
 * One pending `calendar_create` request (CalendarPlugin.pending): its state (`permission`,
 * `loading`, `editing`, `saving`), the reply, the event details, the editor dialog, the open date or
 * time picker, the cancellation of its calendar query and its timeout.
 */
class CalendarSession {
    @JvmField var state: String = "permission"
    lateinit var result: MethodChannel.Result
    lateinit var draft: CalendarRequest
    @JvmField var dialog: AlertDialog? = null
    @JvmField var secondaryDialog: Dialog? = null
    lateinit var cancellation: CancellationSignal
    @JvmField var timeout: Runnable? = null
}
