/* Stand-in for the Play services identity begin-sign-in result (identity), which no registry here serves: the pending intent to launch. */
package identity;

import android.app.PendingIntent;

public class SignInResult {
    public PendingIntent pendingIntent;
}
