/* Stand-in for a media player (tasks) that no registry serves: its current timeline. Only an unreached branch of tasks.TaskRunner uses it. */
package tasks;

public interface PlaybackEngine {
    Object currentTimeline();
}
