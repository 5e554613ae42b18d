/* Stand-in for the firebase_auth Flutter plugin (not served): second-factor objects kept for Dart, by id. */
package bridge;

import com.google.firebase.auth.MultiFactorAssertion;
import com.google.firebase.auth.MultiFactorResolver;
import com.google.firebase.auth.MultiFactorSession;
import java.util.HashMap;
import java.util.Map;

public final class MultiFactorPlugin {
    public static final Map<String, MultiFactorResolver> resolvers = new HashMap<>();
    public static final Map<String, MultiFactorAssertion> assertions = new HashMap<>();
    public static final Map<String, MultiFactorSession> sessions = new HashMap<>();

    private MultiFactorPlugin() {}
}
