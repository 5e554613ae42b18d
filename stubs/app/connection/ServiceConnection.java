/* Stand-in (compile only): one binder connection of the Health Connect client, as the unreached ConnectionManager names it. Binding to the service is not part of this app. */
package app.connection;

import android.content.Context;
import android.os.IBinder;

import app.options.ConnectionOptions;
import app.remote.MethodCall;
import app.request.ServiceRequest;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ServiceConnection {
    public final HashMap listeners = new HashMap();
    public final ConcurrentLinkedQueue pendingRequests = new ConcurrentLinkedQueue();
    public final MethodCall call;
    public IBinder binder;
    public int reconnectCount;

    public ServiceConnection(Context context, MethodCall call, ConnectionOptions options, ConnectionManager manager) {
        this.call = call;
    }

    public void execute(ServiceRequest request) {
        throw new UnsupportedOperationException("Health Connect client IPC is not part of this app");
    }

    public void connect() {
        throw new UnsupportedOperationException("Health Connect client IPC is not part of this app");
    }

    public void close() {
        binder = null;
    }
}
