/* Stand-in for a value box (b2) that no registry serves. */
package b2;

public class ValueBox {
    public Object value;
}
