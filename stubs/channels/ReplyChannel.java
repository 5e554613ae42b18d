/* Stand-in for a codec-taking message channel (channels) that no registry serves; it sends through the Flutter BasicMessageChannel stand-in (which has no codec). Only an unreached branch of tasks.TaskRunner uses it. */
package channels;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

public final class ReplyChannel {
    private final BasicMessageChannel<Object> channel;

    public ReplyChannel(BinaryMessenger messenger, String name, Object codec, Object taskQueue) {
        channel = new BasicMessageChannel<>(messenger, name);
    }

    public void send(Object message, BasicMessageChannel.Reply<Object> reply) {
        channel.send(message, reply);
    }
}
