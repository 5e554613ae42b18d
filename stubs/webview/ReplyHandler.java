/* Stand-in for the webview Flutter plugin's reply adapter (outside code no registry serves): hands Dart's reply to the callback. Only an unreached branch of tasks.TaskRunner uses it. */
package webview;

import io.flutter.plugin.common.BasicMessageChannel;
import kotlin.jvm.functions.Function1;

public final class ReplyHandler implements BasicMessageChannel.Reply<Object> {
    public final Function1<Object, Object> callback;
    public final int kind;

    public ReplyHandler(Function1<Object, Object> callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void reply(Object reply) {
        callback.invoke(reply);
    }
}
