/*
 * Second step of the date-then-time chain. Once a date is chosen, it opens a 24-hour
 * TimePickerDialog seeded with the hour and minute of the current value. It forwards the picked
 * year, month and day to TimeSetListener, which combines them with the chosen time. It reuses the
 * same host, session, calendar, callback, button, label and supplier it was given.
 */
package app.calendar;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.DatePicker;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.Calendar;

public final class DateSetListener implements DatePickerDialog.OnDateSetListener {

    public final /* synthetic */ CalendarPlugin host;
    public final /* synthetic */ CalendarSession session;
    public final /* synthetic */ ContextThemeWrapper context;
    public final /* synthetic */ Calendar calendar;
    public final /* synthetic */ Function1 callback;
    public final /* synthetic */ Button button;
    public final /* synthetic */ String label;
    public final /* synthetic */ Function0 timeSupplier;

    public DateSetListener(CalendarPlugin host, CalendarSession session, ContextThemeWrapper context, Calendar calendar, Function1 callback, Button button, String label, Function0 timeSupplier) {
        this.host = host;
        this.session = session;
        this.context = context;
        this.calendar = calendar;
        this.callback = callback;
        this.button = button;
        this.label = label;
        this.timeSupplier = timeSupplier;
    }

    @Override
    public final void onDateSet(DatePicker dp, int year, int month, int day) {
        CalendarPlugin host = this.host;
        CalendarSession session = this.session;
        ContextThemeWrapper context = this.context;
        Calendar calendar = this.calendar;
        Function1 callback = this.callback;
        Button button = this.button;
        String label = this.label;
        Function0 timeSupplier = this.timeSupplier;
        // Checked again because the session may have ended while the date dialog was open.
        if (host.pending == session && session.state.equals("editing")) {
            // The hour and minute come from the value the calendar was seeded with, not from the
            // picked date, because the calendar is not updated until the time is chosen.
            int initHour = calendar.get(Calendar.HOUR_OF_DAY);
            int initMinute = calendar.get(Calendar.MINUTE);
            // The picked date travels as separate ints rather than being written into the calendar
            // now. If the time dialog is dismissed, the shared calendar therefore keeps its old
            // value. The trailing true selects 24-hour mode.
            TimePickerDialog dialog = new TimePickerDialog(context, new TimeSetListener(host, session, calendar, year, month, day, callback, button, label, timeSupplier), initHour, initMinute, true);
            // The time picker takes the date picker's place as the session's secondary dialog.
            session.secondaryDialog = dialog;
            dialog.show();
        }

    }
}
