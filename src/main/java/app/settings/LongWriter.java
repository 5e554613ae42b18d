package app.settings;

/** Suspend block that stores a long value under the given key. */
public final class LongWriter extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public Object target;
    public final long $value;
    public final androidx.datastore.preferences.core.Preferences.Key $key;

    public LongWriter(androidx.datastore.preferences.core.Preferences.Key key, long value, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.$key = key;
        this.$value = value;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        LongWriter longWriter = new LongWriter(this.$key, this.$value, continuation);
        longWriter.target = obj;
        return longWriter;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Works on a fresh copy from create, so this instance's target stays unchanged; a first
        // argument that is not a MutablePreferences throws ClassCastException.
        LongWriter longWriter = (LongWriter) create((androidx.datastore.preferences.core.MutablePreferences) obj, (kotlin.coroutines.Continuation) obj2);
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        longWriter.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        androidx.datastore.preferences.core.MutablePreferences storageImpl = (androidx.datastore.preferences.core.MutablePreferences) this.target;
        kotlin.ResultKt.throwOnFailure(obj);
        // target is only set through create; the long goes in boxed.
        storageImpl.set(this.$key, new Long(this.$value));
        return kotlin.Unit.INSTANCE;
    }
}
