/*
 * Click handler that starts a date-then-time picking chain for one date button. It opens a
 * DatePickerDialog seeded from timeSupplier and hands every captured value to DateSetListener.
 * That listener opens a TimePickerDialog whose TimeSetListener writes the chosen millis back
 * through timeConsumer. Each step acts only while the session is still the host's pending one and
 * in the "editing" state, so taps or dialogs left over from a finished session do nothing.
 */
package app.calendar;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.Calendar;

public final class DatePickClickListener implements View.OnClickListener {

    public final /* synthetic */ CalendarPlugin host;
    public final /* synthetic */ CalendarSession session;
    public final /* synthetic */ ContextThemeWrapper context;
    public final /* synthetic */ Function0 timeSupplier;
    public final /* synthetic */ Function1 timeConsumer;
    public final /* synthetic */ Button button;
    public final /* synthetic */ String label;

    public DatePickClickListener(CalendarPlugin host, CalendarSession session, ContextThemeWrapper context, Function0 timeSupplier, Function1 timeConsumer, Button button, String label) {
        this.host = host;
        this.session = session;
        this.context = context;
        this.timeSupplier = timeSupplier;
        this.timeConsumer = timeConsumer;
        this.button = button;
        this.label = label;
    }

    @Override
    public final void onClick(View it) {
        CalendarPlugin host = this.host;
        CalendarSession session = this.session;
        ContextThemeWrapper context = this.context;
        Function0 timeSupplier = this.timeSupplier;
        Function1 timeConsumer = this.timeConsumer;
        Button button = this.button;
        String label = this.label;
        // Guard against clicks arriving after the session was finished or replaced, or left the
        // editing state.
        if (host.pending == session && session.state.equals("editing")) {
            Calendar calendar = Calendar.getInstance();
            // This Calendar uses the default time zone and is passed down the chain. Its hour and
            // minute later seed the time picker, and the final value is written into it.
            calendar.setTimeInMillis(((Number) timeSupplier.invoke()).longValue());
            // Calendar.MONTH is zero-based, which is the same convention DatePickerDialog expects,
            // so no adjustment is needed.
            Dialog dialog = new DatePickerDialog(context, new DateSetListener(host, session, context, calendar, timeConsumer, button, label, timeSupplier), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // The open picker is recorded on the session, replacing any earlier secondary dialog
            // reference.
            session.secondaryDialog = dialog;
            dialog.show();
        }

    }
}
