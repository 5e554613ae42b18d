package app.connectivity;

import android.content.DialogInterface;

import app.calendar.CalendarPlugin;
import app.calendar.CalendarSession;

/**
 * Shared button listener; kind decides how first and second are cast. 0 and 1: Cancel and Confirm
 * of the connected-apps review (first the AuthorizationHandler, second the operation id). 2: Cancel
 * of the calendar editor (first the CalendarPlugin, second its session).
 */
public final class ReviewButtonListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;

    public ReviewButtonListener(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (kind == 2) {
            ((CalendarPlugin) first).finish((CalendarSession) second, CalendarPlugin.cancelledResult("user_cancelled"));
        } else {
            AuthorizationHandler.cancelRequest((AuthorizationHandler) first, (String) second, kind == 1);
        }
    }
}
