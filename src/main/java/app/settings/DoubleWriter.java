package app.settings;

/** Suspend block that stores a double value under the given key. */
public final class DoubleWriter extends nc.i_2 implements vc.p_2 {
    public Object target;
    public final double $value;
    public final a1.g_2 $store;

    public DoubleWriter(a1.g_2 store, double d, lc.c_2 continuation) {
        super(2, continuation);
        this.$store = store;
        this.$value = d;
    }

    @Override
    public final lc.c_2 create(Object obj, lc.c_2 continuation) {
        DoubleWriter doubleWriter = new DoubleWriter(this.$store, this.$value, continuation);
        doubleWriter.target = obj;
        return doubleWriter;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The first argument must be an a1.c_2 or the cast throws ClassCastException; each call
        // runs a fresh copy, leaving this instance's target unchanged.
        DoubleWriter doubleWriter = (DoubleWriter) create((a1.c_2) obj, (lc.c_2) obj2);
        hc.i_2 unit = hc.i_2.a;
        doubleWriter.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        a1.c_2 storageImpl = (a1.c_2) this.target;
        v2.d_2.c0(obj);
        // Relies on target having been set by create; the value is passed boxed.
        storageImpl.f(this.$store, new Double(this.$value));
        return hc.i_2.a;
    }
}
