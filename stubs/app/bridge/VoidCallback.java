/* Stand-in for the firebase_auth Flutter plugin's reply without a value (outside code no registry serves). Only unreached auth branches of app.channel.ChannelHandler use it. */
package app.bridge;

public interface VoidCallback {
    void success();

    void error(Throwable error);
}
