/* Stand-in for the firebase_auth Flutter plugin's token conversion (outside code no registry serves): the token as a map. Only an unreached branch of tasks.TaskRunner uses it. */
package bridge;

import com.google.firebase.auth.GetTokenResult;
import java.util.HashMap;
import java.util.Map;

public final class TokenConverter {
    public static Map<String, Object> convert(GetTokenResult result) {
        Map<String, Object> map = new HashMap<>();
        map.put("token", result.getToken());
        return map;
    }
}
