/* Stand-in (compile only): a Health Connect client IPC request that wraps its call, as the unreached ConnectionManager names it. */
package app.calls;

import app.remote.MethodCall;

public class CallWrapper {
    public MethodCall call;
}
