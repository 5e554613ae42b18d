/* Stand-in for a media period queue tracker (queue) that no registry serves. Only an unreached branch of tasks.TaskRunner uses it. */
package queue;

import java.util.List;

public class PeriodQueueTracker {
    public List<Object> queue = java.util.Collections.emptyList();
    public Object playing;
    public Object reading;
    public Object current;
    public Object period;
    public Object timeline;

    /** The playing period when it is still queued, else none. */
    public static Object findCurrent(Object player, List<Object> queue, Object playing, Object period) {
        return queue.contains(playing) ? playing : null;
    }

    public void updateTimelines(Object timeline) {
        this.timeline = timeline;
    }
}
