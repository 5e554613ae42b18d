/* Stand-in for the datatransport work initializer (event store plus work scheduler), which no registry serves; only an unreached branch of app.channel.ChannelHandler uses it. */
package handlers;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

public class ContextScheduler {
    public Store storage;
    public WorkScheduler uploader;

    public interface Store {
        Object query(queries.QueryFunction function);
    }
}
