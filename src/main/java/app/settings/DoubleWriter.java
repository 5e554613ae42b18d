package app.settings;

/** Suspend block that stores a double value under the given key. */
public final class DoubleWriter extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public Object target;
    public final double $value;
    public final androidx.datastore.preferences.core.Preferences.Key $key;

    public DoubleWriter(androidx.datastore.preferences.core.Preferences.Key key, double value, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.$key = key;
        this.$value = value;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        DoubleWriter doubleWriter = new DoubleWriter(this.$key, this.$value, continuation);
        doubleWriter.target = obj;
        return doubleWriter;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The first argument must be a MutablePreferences or the cast throws ClassCastException; each call
        // runs a fresh copy, leaving this instance's target unchanged.
        DoubleWriter doubleWriter = (DoubleWriter) create((androidx.datastore.preferences.core.MutablePreferences) obj, (kotlin.coroutines.Continuation) obj2);
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        doubleWriter.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        androidx.datastore.preferences.core.MutablePreferences storageImpl = (androidx.datastore.preferences.core.MutablePreferences) this.target;
        kotlin.ResultKt.throwOnFailure(obj);
        // Relies on target having been set by create; the value is passed boxed.
        storageImpl.set(this.$key, new Double(this.$value));
        return kotlin.Unit.INSTANCE;
    }
}
