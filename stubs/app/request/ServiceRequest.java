/* Stand-in (compile only): a queued Health Connect client IPC request: its kind and payload. */
package app.request;

public class ServiceRequest {
    public int kind;
    public Object payload;
}
