/* Stand-in for an audio track release pool (audio) that no registry serves: the shared lock, pending count and executor. Only an unreached branch of tasks.TaskRunner uses it. */
package audio;

import java.util.concurrent.ExecutorService;

public final class AudioTrackReleaser {
    public static final Object releaseLock = new Object();
    public static int pendingReleaseCount;
    public static ExecutorService releaseExecutor;
}
