/* Stand-in (compile only): the holder of a background task that the unreached PlatformTask kind 4 stops. */
package tasks;

public class TaskHost {
    public BackgroundTask task;
}
