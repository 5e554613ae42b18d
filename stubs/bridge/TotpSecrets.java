/* Stand-in for the firebase_auth Flutter plugin (not served): TOTP secrets kept for Dart, by secret key. */
package bridge;

import com.google.firebase.auth.TotpSecret;
import java.util.HashMap;
import java.util.Map;

public final class TotpSecrets {
    public static final Map<String, TotpSecret> secrets = new HashMap<>();

    private TotpSecrets() {}
}
