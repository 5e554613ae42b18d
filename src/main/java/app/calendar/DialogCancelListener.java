/*
 * Shared dialog cancel handler whose meaning is chosen by kind, with first and second typed to
 * match. Kind 0 finishes a calendar session with a "user_cancelled" result, and any other kind
 * cancels an authorization request by id.
 */
package app.calendar;

import android.content.DialogInterface;

import app.connectivity.AuthorizationHandler;


public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind; // 0=CalendarPlugin, otherwise AuthorizationHandler
    public final Object first;
    public final Object second;

    public DialogCancelListener(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // The casts assume first and second were supplied for this kind; a mismatch throws
        // ClassCastException.
        switch (kind) {
            case 0: {
                CalendarPlugin host = (CalendarPlugin) first;
                CalendarSession session = (CalendarSession) second;
                // The cancellation result is built by CalendarPlugin.cancelledResult and handed to
                // finish for this specific session.
                host.finish(session, CalendarPlugin.cancelledResult("user_cancelled"));
                break;
            }
            default: {
                AuthorizationHandler handler = (AuthorizationHandler) first;
                String requestId = (String) second;
                AuthorizationHandler.cancelRequest(handler, requestId, false);
                break;
            }
        }
    }
}
