/* Stand-in for an androidx.activity internal that only the unreached files of src/main/java/activity use; it has just the members they call. The fully-drawn reporter's state. */
package activity;

import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function0;

public final class StateHolder {
    public final Object lock = new Object();
    public boolean fullyDrawnReported;
    public final Executor executor;
    public final Function0<?> reportFullyDrawn;

    public StateHolder(Executor executor, Function0<?> reportFullyDrawn) {
        this.executor = executor;
        this.reportFullyDrawn = reportFullyDrawn;
    }
}
