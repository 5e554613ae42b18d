package app.billing;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import java.time.Instant;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resumption object for readAggregates. Apart from result and label, no field is written in this
 * class.
 */
public final class SyncContinuation extends ContinuationImpl {
    public int label;
    public Map firstMap;
    public Instant firstInstant;
    public Instant secondInstant;
    public String firstString;
    public List firstList;
    public Set set;
    public String secondString;
    public Object spilledObject;
    public String thirdString;
    public Map secondMap;
    public String fourthString;
    public Collection collection;
    public Iterator iterator;
    public Instant thirdInstant;
    public Instant fourthInstant;
    public String fifthString;
    public Map thirdMap;
    public String sixthString;
    public List secondList;
    public int firstInt;
    public int secondInt;
    public int thirdInt;
    public int fourthInt;
    public int fifthInt;
    public long longValue;
    public Object result;
    public final HealthConnectHandler handler;

    public SyncContinuation(HealthConnectHandler healthConnectHandler, Continuation continuation) {
        super(continuation);
        this.handler = healthConnectHandler;
    }

    /**
     * Every argument except this object is passed as null or 0. The top bit of label is set first,
     * and its low bits are kept.
     */
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.handler.readAggregates(null, null, null, null, 0, 0, this);
    }
}
