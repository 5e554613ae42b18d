/* Stand-in for an outside library's failure reporter, which no registry serves; only an unreached branch of app.channel.ChannelHandler uses it. */
package logging;

public final class Logger2 {
    /** Reports a broken invariant by throwing, as the generated callers expect. */
    public static void report(String message) {
        throw new IllegalStateException(message);
    }
}
