/* Stand-in for an outside library's throw helper, which no registry serves; app.channel.ChannelHandler and app.webview.ResultMapper use it. */
package logging;

public final class ThrowHelper {
    /** A broken invariant: IllegalStateException with the message. */
    public static void throwIllegalState(String message) {
        throw new IllegalStateException(message);
    }
}
