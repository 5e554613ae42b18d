/* Stand-in for an androidx.activity internal that only the unreached files of src/main/java/activity use; it has just the members they call. A value holder. */
package holders;

public final class AtomicHolder {
    public Object value;
}
