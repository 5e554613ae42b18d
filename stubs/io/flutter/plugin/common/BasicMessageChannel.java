/* Stand-in for Flutter's BasicMessageChannel (no codec: messages pass as objects). */
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    public interface Reply<T> {
        void reply(T reply);
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Unlike Flutter, which wraps the handler in a BinaryMessageHandler, the handler object itself
     * goes to the messenger.
     */
    public void setMessageHandler(MessageHandler<T> handler) {
        messenger.setMessageHandler(name, handler);
    }

    public void send(T message, Reply<T> callback) {
        messenger.send(name, message, callback);
    }
}
