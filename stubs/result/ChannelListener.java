/* Stand-in for an androidx.activity internal that only the unreached files of src/main/java/activity use; it has just the members they call. An activity result callback. */
package result;

public interface ChannelListener {
    void onResult(Object result);
}
