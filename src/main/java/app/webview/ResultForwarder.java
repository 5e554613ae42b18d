package app.webview;

import hc.Result;
import hc.Unit;
import vc.Callback;
import yb.ResultValue;

/**
 * Forwards a Result to the wrapped callback after rewrapping its raw value; mode selects the
 * wrapper type.
 */
public final class ResultForwarder implements Callback {
    public ResultForwarder(Callback callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    public final int mode;
    public final Callback callback;

    @Override // vc.Callback
    public final Object invoke(Object obj) {
        // Takes the raw value, which is either the success value or a Failure; AsyncResult tells
        // these apart.
        Object value = ((Result) obj).value;
        switch (this.mode) {
            case 0:
                this.callback.invoke(new AsyncResult(value));
                break;
            default:
                this.callback.invoke(new ResultValue(value));
                break;
        }
        // Always returns Unit.INSTANCE, whatever the wrapped callback returns.
        return Unit.INSTANCE;
    }
}
