/* Stand-in for an immutable-list builder (lists) that no registry serves in this form. Only an unreached branch of tasks.TaskRunner uses it. */
package lists;

import java.util.ArrayList;
import java.util.List;

public final class ListBuilder {
    public final List<Object> items = new ArrayList<>();

    public List<Object> build() {
        return FrozenList.of(items);
    }
}
