/*
 * Stand-in for the Flutter engine's Dart side. Dart is absent: this object stands where Dart code
 * would call the Android channels (invokeMethod, listen, cancel, sendMessage) and where Android's
 * calls to Dart arrive (handlers set with setDartMethodCallHandler; each such call is also kept in
 * the calls list). Messages are plain objects, delivered on the calling thread.
 */
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class DartExecutor implements BinaryMessenger {
    /** An Android to Dart message as Dart received it. */
    public static final class Sent {
        public final String channel;
        public final Object message;

        Sent(String channel, Object message) {
            this.channel = channel;
            this.message = message;
        }
    }

    private final Map<String, Object> androidHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();
    public final List<Sent> calls = Collections.synchronizedList(new ArrayList<>());

    @Override
    public synchronized void setMessageHandler(String channel, Object handler) {
        if (handler == null) androidHandlers.remove(channel);
        else androidHandlers.put(channel, handler);
    }

    public synchronized List<String> channels() {
        List<String> names = new ArrayList<>(androidHandlers.keySet());
        Collections.sort(names);
        return names;
    }

    public synchronized Object handler(String channel) {
        return androidHandlers.get(channel);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void send(String channel, Object message, Object reply) {
        calls.add(new Sent(channel, message));
        MethodChannel.MethodCallHandler dart;
        synchronized (this) {
            dart = dartHandlers.get(channel);
        }
        if (message instanceof MethodCall) {
            MethodChannel.Result result = reply instanceof MethodChannel.Result ? (MethodChannel.Result) reply : null;
            if (dart != null) {
                dart.onMethodCall((MethodCall) message, result != null ? result : new Ignored());
            } else if (result != null) {
                result.notImplemented();
            }
        } else if (reply instanceof BasicMessageChannel.Reply) {
            ((BasicMessageChannel.Reply) reply).reply(null);
        }
    }

    /** What the Dart side answers to Android's calls on a channel. */
    public synchronized void setDartMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** A Dart call of an Android method channel. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        Object handler = handler(channel);
        if (handler instanceof MethodChannel.MethodCallHandler) {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
        } else {
            result.notImplemented();
        }
    }

    /** Dart starts listening to an Android event channel. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        ((EventChannel.StreamHandler) handler(channel)).onListen(arguments, events);
    }

    /** Dart stops listening to an Android event channel. */
    public void cancel(String channel, Object arguments) {
        ((EventChannel.StreamHandler) handler(channel)).onCancel(arguments);
    }

    /** A Dart message on an Android basic message channel. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void sendMessage(String channel, Object message, BasicMessageChannel.Reply reply) {
        ((BasicMessageChannel.MessageHandler) handler(channel)).onMessage(message, reply);
    }

    private static final class Ignored implements MethodChannel.Result {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
        }

        @Override
        public void notImplemented() {
        }
    }
}
