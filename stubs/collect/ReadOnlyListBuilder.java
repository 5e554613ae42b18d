/* Stand-in for Media3's use of an immutable list (Guava is not on the app's compile path): collects items, then builds the list. */
package collect;

import java.util.ArrayList;
import java.util.List;

public class ReadOnlyListBuilder {
    private final List<Object> items = new ArrayList<>();

    public ReadOnlyListBuilder add(Object item) {
        items.add(item);
        return this;
    }

    public BuiltList build() {
        return new BuiltList(new ArrayList<>(items));
    }
}
