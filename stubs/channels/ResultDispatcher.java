/* Stand-in for an androidx.activity internal that only the unreached files of src/main/java/activity use; it has just the members they call. Dispatches a result by id. */
package channels;

public interface ResultDispatcher {
    void dispatch(int id, Object value);
}
