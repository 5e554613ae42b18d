/* Stand-in for a media-player analytics owner (tasks) that no registry serves: its collector's queue tracker and player. Only an unreached branch of tasks.TaskRunner uses it. */
package tasks;

import queue.PeriodQueueTracker;

public class PlaybackOwner {
    public Collector collector;

    public static class Collector {
        public PeriodQueueTracker tracker;
        public Object player;
    }
}
