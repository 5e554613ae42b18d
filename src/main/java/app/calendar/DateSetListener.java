package app.calendar;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.DatePicker;

import com.google.android.gms.internal.firebase_auth_api.i_2;

import functions.Action;
import functions.Callback;

import java.util.Calendar;

/**
 * Second step: once a date is chosen, opens a 24-hour time picker seeded with the time of day from
 * the shared calendar.
 */
public final class DateSetListener implements DatePickerDialog.OnDateSetListener {

    public final /* synthetic */ CalendarPlugin host;
    public final /* synthetic */ i_2 session;
    public final /* synthetic */ ContextThemeWrapper context;
    public final /* synthetic */ Calendar calendar;
    public final /* synthetic */ Callback callback;
    public final /* synthetic */ Button button;
    public final /* synthetic */ String label;
    public final /* synthetic */ Action timeSupplier;

    public DateSetListener(CalendarPlugin host, i_2 session, ContextThemeWrapper context, Calendar calendar, Callback callback, Button button, String label, Action timeSupplier) {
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
        i_2 session = this.session;
        ContextThemeWrapper context = this.context;
        Calendar calendar = this.calendar;
        Callback callback = this.callback;
        Button button = this.button;
        String label = this.label;
        Action timeSupplier = this.timeSupplier;
        // Same guard as the click step, since the session may have been finished or replaced while
        // the date dialog was open.
        if (host.pending == session && ((String) session.a).equals("editing")) {
            // Fields 11 and 12 are HOUR_OF_DAY and MINUTE.
            int initHour = calendar.get(11);
            int initMinute = calendar.get(12);
            // The chosen date travels as year, month and day instead of being written now, so the
            // calendar keeps the old value until a time is confirmed.
            TimePickerDialog dialog = new TimePickerDialog(context, new TimeSetListener(host, session, calendar, year, month, day, callback, button, label, timeSupplier), initHour, initMinute, true);
            session.e = dialog;
            dialog.show();
        }

    }
}
