/* Stand-in for Play Billing (internals no public API gives): holds a value. */
package wrappers;

public class ValueHolder {
    public final Object value;
    public final int kind;

    public ValueHolder(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }
}
