/*
 * Settles a JavaScript dialog's JsResult once its asynchronous answer arrives as an AsyncResult.
 * Mode 0 treats the dialog as a confirm and any other mode as an alert. On failure both report the
 * error through PendingRequest.reportError instead of touching the JsResult.
 */
package app.webview;

import android.webkit.JsResult;

import app.platform.PendingRequest;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Objects;

public final class JsDialogResultHandler implements Function1<Object, Object> {
    public final int mode;
    public final JsResult result;
    public final FileChooserHandler owner;

    public JsDialogResultHandler(FileChooserHandler fileChooserHandler, JsResult jsResult, int mode) {
        this.mode = mode;
        this.owner = fileChooserHandler;
        this.result = jsResult;
    }

    private Unit dialogAlert(AsyncResult result) {
        if (!result.failed) {
            // An alert ignores the returned data and confirms on any success.
            this.result.confirm();
        } else{
            PendingRequest req = this.owner.api.messenger;
            Throwable throwable = Objects.requireNonNull(result.error);
            // getClass() throws NullPointerException when the owner has no messenger, before the
            // error is reported.
            req.getClass();
            PendingRequest.reportError(throwable);
        }

        return (Unit)null;
    }

    private Unit dialogConfirm(AsyncResult result) {
        if (!result.failed) {
            // Only an exact Boolean TRUE confirms; false, null or any other value cancels.
            if (Boolean.TRUE.equals(result.data)) {
                this.result.confirm();
            } else {
                this.result.cancel();
            }
        } else {
            PendingRequest req = this.owner.api.messenger;
            Throwable throwable = Objects.requireNonNull(result.error);
            req.getClass();
            PendingRequest.reportError(throwable);
        }

        return (Unit)null;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                return dialogConfirm((AsyncResult)obj);
            default:
                return dialogAlert((AsyncResult)obj);
        }
    }

}
