package app.settings;

/** Suspend block that stores a long value under the given key. */
public final class LongWriter extends nc.i_2 implements vc.p_2 {
    public Object target;
    public final long $value;
    public final a1.g_2 $store;

    public LongWriter(a1.g_2 store, long j, lc.c_2 continuation) {
        super(2, continuation);
        this.$store = store;
        this.$value = j;
    }

    @Override
    public final lc.c_2 create(Object obj, lc.c_2 continuation) {
        LongWriter longWriter = new LongWriter(this.$store, this.$value, continuation);
        longWriter.target = obj;
        return longWriter;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Works on a fresh copy from create, so this instance's target stays unchanged; a first
        // argument that is not an a1.c_2 throws ClassCastException.
        LongWriter longWriter = (LongWriter) create((a1.c_2) obj, (lc.c_2) obj2);
        hc.i_2 unit = hc.i_2.a;
        longWriter.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        a1.c_2 storageImpl = (a1.c_2) this.target;
        v2.d_2.c0(obj);
        // target is only set through create; the long goes in boxed.
        storageImpl.f(this.$store, new Long(this.$value));
        return hc.i_2.a;
    }
}
