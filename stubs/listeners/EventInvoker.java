/* Stand-in for an androidx.activity internal that only the unreached files of src/main/java/activity use; it has just the members they call. Invokes one event on a listener. */
package listeners;

public interface EventInvoker {
    void invoke(Object listener);
}
