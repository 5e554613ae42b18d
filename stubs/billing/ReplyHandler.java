/* Stand-in for the in_app_purchase Flutter plugin (not served): hands Dart's reply to a billing callback to its result. */
package billing;

import io.flutter.plugin.common.BasicMessageChannel;

public class ReplyHandler implements BasicMessageChannel.Reply<Object> {
    public final Object callback;
    public final String channelName;
    public final int kind;

    public ReplyHandler(Object callback, String channelName, int kind) {
        this.callback = callback;
        this.channelName = channelName;
        this.kind = kind;
    }

    @Override
    public void reply(Object reply) {}
}
