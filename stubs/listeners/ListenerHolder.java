/* Stand-in for an androidx.activity internal that only the unreached files of src/main/java/activity use; it has just the members they call. A listener with its flags and change notifier. */
package listeners;

public final class ListenerHolder {
    public interface Notifier {
        void notifyChange(int id);
    }

    public boolean removed;
    public boolean dispatched;
    public Object listener;
    public Notifier notifier;
}
