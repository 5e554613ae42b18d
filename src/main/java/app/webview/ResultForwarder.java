/*
 * Adapts a callback that receives a Kotlin Result. The boxed Result is unwrapped by reflection
 * through its unbox-impl method, and the raw value, a success or a Failure, is wrapped as an
 * AsyncResult for mode 0 or a ResultValue for any other mode before being passed on.
 */
package app.webview;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import yb.ResultValue;

public final class ResultForwarder implements Function1<Object, Object> {
    public ResultForwarder(Function1<Object, Object> callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    public final int mode;
    public final Function1<Object, Object> callback;

    @Override // Function1
    public final Object invoke(Object obj) {
        Object value;
        // A missing or failing unbox-impl method surfaces as IllegalStateException.
        try { value = Result.class.getMethod("unbox-impl").invoke(obj); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        switch (this.mode) {
            case 0:
                this.callback.invoke(new AsyncResult(value));
                break;
            default:
                this.callback.invoke(new ResultValue(value));
                break;
        }
        return Unit.INSTANCE;
    }
}
