package app.billing;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FetchContinuation extends ContinuationImpl {
    public final HealthConnectHandler handler;
    public Object result;
    public int label;

    public FetchContinuation(HealthConnectHandler healthConnectHandler, Continuation continuation) {
        super(continuation);
        this.handler = healthConnectHandler;
    }

    /**
     * Stores the resumed value and sets the top bit of label, keeping its low bits. Then it
     * re-enters getAuthorizationStatus with this object.
     */
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.handler.getAuthorizationStatus(this);
    }
}
