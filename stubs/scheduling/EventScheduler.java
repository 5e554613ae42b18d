/* Stand-in for the datatransport default scheduler's fields (scheduling), which are private in the served library: backends, guard and logger. Only an unreached branch of tasks.TaskRunner uses it. */
package scheduling;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class EventScheduler {
    public static final Logger logger = Logger.getLogger(EventScheduler.class.getName());
    public final Map<String, Object> registry = new HashMap<>();
    public Guard guard;

    public interface Guard {
        void execute(Runnable section);
    }
}
