/* Stand-in for a value holder (b2) that no registry serves. */
package b2;

public class ValueHolder {
    public Object value;

    public Object get() {
        return value;
    }
}
