/* Stand-in for a credentials-library sign-in controller (signin) that no registry serves: its context, result receiver and callback executor. */
package signin;

import android.content.Context;
import android.os.ResultReceiver;
import java.util.concurrent.Executor;

public class SignInRequest {
    public Context context;
    public ResultReceiver receiver;
    public Executor executor;

    public Executor executor() {
        return executor;
    }
}
