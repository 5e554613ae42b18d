/* Stand-in (compile only): a background task with stop and cancel flags, as the unreached PlatformTask kind 4 uses it. */
package tasks;

import java.util.concurrent.atomic.AtomicBoolean;

public class BackgroundTask {
    public final AtomicBoolean stopRequested = new AtomicBoolean();
    public final AtomicBoolean cancelRequested = new AtomicBoolean();
    public boolean running;

    public boolean isRunning() {
        return running;
    }
}
