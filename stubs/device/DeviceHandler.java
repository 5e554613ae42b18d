/* Stand-in for a device link handler (device) that no registry serves: its connection's client, session and handler table. Only an unreached branch of tasks.TaskRunner uses it. */
package device;

import java.util.HashMap;
import java.util.Map;

public class DeviceHandler {
    public Connection connection;

    public static class Connection {
        public Client client;
    }

    public static class Client {
        public Session session;
        public String token;
    }

    public static class Session {
        public Registry registry;
        public boolean dirty;

        /** Applies a changed handler table. */
        public void refresh() {
            dirty = false;
        }
    }

    public static class Registry {
        public Table table;
    }

    public static class Table {
        public final Map<Object, Object> entries = new HashMap<>();
    }
}
