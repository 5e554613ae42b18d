/* Stand-in for an androidx.activity internal that only the unreached files of src/main/java/activity use; it has just the members they call. A registered result callback. */
package result;

public final class CallbackEntry {
    public ChannelListener callback;
}
