/* Stand-in for an androidx.activity internal that only the unreached files of src/main/java/activity use; it has just the members they call. Holds a result dispatcher. */
package dispatch;

public final class ResultHolder {
    public Object dispatcher;
}
