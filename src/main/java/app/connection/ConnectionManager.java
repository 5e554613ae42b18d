/*
 * Routes messages posted to one Handler to per-service connection objects, keyed by the service
 * key of each request's call. A request message finds or creates the connection for its key. It
 * then runs the request at once if the binder is alive, or queues it and connects. A connected
 * message re-sends every stored listener registration and then drains the queue, and a disconnect
 * message reconnects only while listeners remain. After each of these steps an idle check is
 * posted for 15000 ms later, and it closes a connection that has no queued requests and no
 * listeners.
 */
package app.connection;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.calls.CallWrapper;
import app.options.ConnectionOptions;
import app.remote.MethodCall;
import app.request.ServiceRequest;
import app.stubs.Stubs;
import app.util.ResourceCloser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ConnectionManager implements Handler.Callback {
    public final Context context;
    public final Handler handler;
    /**
     * Maps a service key string to its ServiceConnection; an entry is created the first time a
     * request for that key arrives.
     */
    public final HashMap serviceConnections = new HashMap<>();

    public ConnectionManager(Context context, Looper looper) {
        this.context = context;
        // Building the handler with this object as its callback makes every message sent through
        // it arrive in handleMessage on the given looper's thread.
        this.handler = new Handler(looper, this);
    }

    @Override
    public final boolean handleMessage(Message message) {
        Handler handler = this.handler;
        switch (message.what) {
            case 1: {
                ServiceConnection obj = (ServiceConnection) message.obj;
                HashMap listeners = obj.listeners;
                ConcurrentLinkedQueue queue = obj.pendingRequests;
                for (Map.Entry entry : (Set<Map.Entry>) listeners.entrySet()) {
                    ResourceCloser.i("ServiceConnection", "Re-registering listener: " + entry.getKey());
                    obj.execute((ServiceRequest) entry.getValue());
                }
                // The call's registerRequest goes to the back of the queue, so it runs in the same
                // drain right after the listener registrations above.
                queue.add(obj.call.registerRequest);
                // Draining a snapshot means requests added while executing wait for a later pass;
                // when remove returns false the request was already taken elsewhere, so each
                // queued request is executed once.
                ArrayList list = new ArrayList<>(queue);
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    Object obj2 = list.get(i);
                    ServiceRequest request = (ServiceRequest) obj2;
                    if (queue.remove(request)) {
                        obj.execute(request);
                    }
                }
                // Removing the earlier check before posting keeps at most one idle check per
                // connection and restarts its 15000 ms wait.
                handler.removeMessages(6, obj);
                handler.sendMessageDelayed(handler.obtainMessage(6, obj), 15000L);
                return true;
            }

            case 2: {
                ServiceConnection obj = (ServiceConnection) message.obj;
                MethodCall methodCall = obj.call;
                // With no listeners the connection stays down; a later request still reconnects
                // it, because case 3 connects whenever the binder is missing or dead.
                if (obj.listeners.isEmpty()) {
                    methodCall.getClass();
                    ResourceCloser.i(
                            "ServiceConnection",
                            "No listeners registered, service HealthData is not automatically reconnected.");
                    return true;
                }
                obj.reconnectCount++;
                methodCall.getClass();
                ResourceCloser.i(
                        "ServiceConnection",
                        "Listeners for service HealthData are registered, reconnecting.");
                obj.connect();
                return true;
            }

            case 3: {
                ServiceRequest obj = (ServiceRequest) message.obj;
                MethodCall call;
                // For kind 0 the payload is a CallWrapper and its call is used; for any other kind
                // the payload itself is the MethodCall.
                switch (obj.kind) {
                    case 0:
                        call = ((CallWrapper) obj.payload).call;
                        break;
                    default:
                        call = (MethodCall) obj.payload;
                        break;
                }
                String key = call.serviceKey();
                HashMap connections = this.serviceConnections;
                ServiceConnection connection =
                        (ServiceConnection) connections.get(key);
                if (connection == null) {
                    ConnectionOptions version = new ConnectionOptions(1);
                    Context appContext = this.context;
                    connection = new ServiceConnection(appContext, call, version, this);
                    connections.put(key, connection);
                }

                // Queue the request and connect unless the binder is already alive.
                IBinder binder = connection.binder;
                // A null binder means no connection yet; both that and a dead binder queue the
                // request, and case 1 later executes it.
                if (binder == null || !binder.isBinderAlive()) {
                    connection.pendingRequests.add(obj);
                    connection.connect();
                } else {
                    connection.execute(obj);
                }

                handler.removeMessages(6, connection);
                handler.sendMessageDelayed(handler.obtainMessage(6, connection), 15000L);
                return true;
            }

            // Cases 4 and 5 break out to the final return false, unlike the other handled cases,
            // which return true.
            case 4:
                message.obj.getClass();
                Stubs.handle();
                break;

            case 5:
                message.obj.getClass();
                Stubs.handle();
                break;

            case 6: {
                ServiceConnection obj = (ServiceConnection) message.obj;
                // While any request, 4 or 5 message is still waiting, the check ends without
                // posting another; a waiting request reposts one when case 3 handles it.
                if (handler.hasMessages(3)
                        || handler.hasMessages(4)
                        || handler.hasMessages(5)) {
                    return true;
                }

                // Close idle connections, otherwise check again later.
                if (obj.pendingRequests.isEmpty()
                        && obj.listeners.isEmpty()) {
                    obj.close();
                    return true;
                }

                // The connection is still in use, so the check repeats 15000 ms later.
                handler.removeMessages(6, obj);
                handler.sendMessageDelayed(handler.obtainMessage(6, obj), 15000L);
                return true;
            }

            default:
                Log.e(
                        "ConnectionManager",
                        "Received unknown message: " + message.what);
                return false;
        }
        return false;
    }
}
