/* Stand-in for a device request (device) that no registry serves: its id and handler. Only an unreached branch of tasks.TaskRunner uses it. */
package device;

public class DeviceRequest {
    public Object id;
    public Object handler;

    public Object id() {
        return id;
    }

    public Object handler() {
        return handler;
    }
}
