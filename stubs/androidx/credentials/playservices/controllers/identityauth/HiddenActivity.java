/* Stand-in for the credentials-play-services hidden activity, which no registry here serves; only ResultMapper kinds 2 and 3, which nothing constructs, name it. */
package androidx.credentials.playservices.controllers.identityauth;

import android.app.Activity;

public class HiddenActivity extends Activity {
}
