/* Stand-in (compile only): a load error policy's fallback choice: its type and how long to exclude. */
package app.retry;

public final class RetryDecision {
    public final int type;
    public final long duration;

    public RetryDecision(int type, long duration) {
        this.type = type;
        this.duration = duration;
    }
}
