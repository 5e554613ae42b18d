/* Stand-in for a value wrapper (b2) that no registry serves. */
package b2;

public class ValueWrapper {
    public Object value;

    public Object unwrap() {
        return value;
    }
}
