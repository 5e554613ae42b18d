/* Stand-in (compile only): the Health Connect client's service configuration: its key and its register request. */
package app.remote;

import app.request.ServiceRequest;

public class MethodCall {
    public String key;
    public ServiceRequest registerRequest;

    public String serviceKey() {
        return key;
    }
}
