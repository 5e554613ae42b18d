/* Stand-in for a credentials-library sign-in-intent controller (signinintent) that no registry serves: its context, result receiver and callback executor. */
package signinintent;

import android.content.Context;
import android.os.ResultReceiver;
import java.util.concurrent.Executor;

public class IntentRequest {
    public Context context;
    public ResultReceiver receiver;
    public Executor executor;

    public Executor executor() {
        return executor;
    }
}
