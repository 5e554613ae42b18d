package app.billing;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Map;

public final class SaveContinuation extends ContinuationImpl {
    public Map map;
    public ArrayList list;
    public String firstString;
    public String secondString;
    public int firstInt;
    public int secondInt;
    public Object result;
    public int label;
    public final HealthConnectHandler handler;

    public SaveContinuation(HealthConnectHandler healthConnectHandler, Continuation continuation) {
        super(continuation);
        this.handler = healthConnectHandler;
    }

    /**
     * Stores the resumed value and sets the top bit of label, leaving the low bits. Then it
     * re-enters handleRequest with null for both leading arguments and this object.
     */
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        try {
            return this.handler.handleRequest(null, null, this);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
