/* Stand-in for a result wrapper (yb) that no registry serves: holds a raw result value. */
package yb;

public final class ResultValue {
    public final Object value;

    public ResultValue(Object value) {
        this.value = value;
    }
}
