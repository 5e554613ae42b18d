/* Stand-in for a Health Connect binder proxy (health) that no registry serves in this form: the remote binder. Only an unreached branch of tasks.TaskRunner uses it. */
package health;

import android.os.IBinder;

public class TokenCallbackProxy {
    public IBinder binder;
}
