/* Stand-in for a result-listener interface of an outside library, which no registry serves; only an unreached branch of app.channel.ChannelHandler uses it. */
package listeners;

import payloads.Payload;

public interface ResultListener {
    void dispatchResult(long requestId, Payload payload);
}
