/* Stand-in for a credentials-library helper (intents) that no registry serves: it puts the result receiver and request type on the hidden activity's intent. */
package intents;

import android.content.Intent;
import android.os.ResultReceiver;

public final class IntentLauncher {
    public static void launch(ResultReceiver receiver, Intent intent, String type) {
        intent.putExtra("RESULT_RECEIVER", receiver);
        intent.putExtra("TYPE", type);
    }
}
