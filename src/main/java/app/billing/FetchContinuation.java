package app.billing;

public final class FetchContinuation extends nc.c_2 {
    public final HealthConnectHandler handler;
    public Object result;
    public int label;

    public FetchContinuation(HealthConnectHandler healthConnectHandler, nc.c_2 continuation) {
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
