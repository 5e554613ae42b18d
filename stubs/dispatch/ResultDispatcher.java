/* Stand-in for an outside library's result dispatcher, which no registry serves; only an unreached branch of app.channel.ChannelHandler uses it. */
package dispatch;

import payloads.Payload;

public final class ResultDispatcher {
    /** Hands the payload of the given request to the handler, when it is a ResultListener. */
    public static void dispatch(long requestId, Payload payload, Object handler) {
        if (handler instanceof listeners.ResultListener) {
            ((listeners.ResultListener) handler).dispatchResult(requestId, payload);
        }
    }
}
