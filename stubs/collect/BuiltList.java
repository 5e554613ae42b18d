/* Stand-in for Media3's use of an immutable list (Guava is not on the app's compile path): a built, read-only list. */
package collect;

import java.util.AbstractList;
import java.util.List;

public class BuiltList extends AbstractList<Object> {
    private final List<Object> items;

    BuiltList(List<Object> items) {
        this.items = items;
    }

    @Override
    public Object get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
