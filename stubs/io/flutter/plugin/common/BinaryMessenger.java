/*
 * Stand-in for the Flutter engine's BinaryMessenger (the engine is not served by any registry).
 * No codec: messages pass as Java objects. The Android side registers one handler per channel
 * (a MethodCallHandler, an EventChannel.StreamHandler or a BasicMessageChannel.MessageHandler);
 * Android sends to the Dart side's stand-in, see embedding.engine.dart.DartExecutor.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or, with null, removes) the Android-side handler of a channel. */
    void setMessageHandler(String channel, Object handler);

    /** Sends a message from Android to the Dart side; reply is the MethodChannel.Result or the BasicMessageChannel.Reply, or null. */
    void send(String channel, Object message, Object reply);
}
