/* Stand-in for a Health Connect SDK service (health) that no registry serves in this form: its context. Only an unreached branch of tasks.TaskRunner uses it. */
package health;

import android.content.Context;

public class PermissionTokenService {
    public Context context;
}
