/* Stand-in for an immutable list factory (lists) that no registry serves in this form. Only an unreached branch of tasks.TaskRunner uses it. */
package lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FrozenList {
    public static List<Object> of(List<?> items) {
        return Collections.unmodifiableList(new ArrayList<>(items));
    }
}
