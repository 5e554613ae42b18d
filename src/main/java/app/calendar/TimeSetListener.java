/*
 * Final step of the date-then-time chain. It merges the picked date and time into the shared
 * Calendar at minute precision, passes the resulting epoch millis to the callback, and refreshes
 * the button text. Like the earlier steps, it does nothing once the session is no longer pending
 * or editing.
 */
package app.calendar;

import android.app.TimePickerDialog;
import android.widget.Button;
import android.widget.TimePicker;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.Calendar;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    public final /* synthetic */ CalendarPlugin host;
    public final /* synthetic */ CalendarSession session;
    public final /* synthetic */ Calendar calendar;
    public final /* synthetic */ int year;
    public final /* synthetic */ int month;
    public final /* synthetic */ int day;
    public final /* synthetic */ Function1 callback;
    public final /* synthetic */ Button button;
    public final /* synthetic */ String label;
    public final /* synthetic */ Function0 timeSupplier;

    public TimeSetListener(CalendarPlugin host, CalendarSession session, Calendar calendar, int year, int month, int day, Function1 callback, Button button, String label, Function0 timeSupplier) {
        this.host = host;
        this.session = session;
        this.calendar = calendar;
        this.year = year;
        this.month = month;
        this.day = day;
        this.callback = callback;
        this.button = button;
        this.label = label;
        this.timeSupplier = timeSupplier;
    }

    @Override
    public final void onTimeSet(TimePicker tp, int hourOfDay, int minute) {
        CalendarPlugin host = this.host;
        CalendarSession session = this.session;
        Calendar calendar = this.calendar;
        int year = this.year;
        int month = this.month;
        int day = this.day;
        Function1 callback = this.callback;
        Button button = this.button;
        String label = this.label;
        Function0 timeSupplier = this.timeSupplier;
        // The session may have finished while the time dialog was open.
        if (host.pending == session && session.state.equals("editing")) {
            // Calendar.set leaves milliseconds untouched, so they are cleared on the next line.
            // Picking 14:30 then gives exactly 14:30:00.000 local time.
            calendar.set(year, month, day, hourOfDay, minute, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // The millis are autoboxed to a Long for the Function1 callback.
            callback.invoke(calendar.getTimeInMillis());
            // The button label reads the time back through timeSupplier rather than using the
            // picked value directly.
            CalendarPlugin.setDateButtonText(button, label, timeSupplier);
        }

    }
}
