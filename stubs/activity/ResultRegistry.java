/* Stand-in for an androidx.activity internal that only the unreached files of src/main/java/activity use; it has just the members they call. The activity result registry's bookkeeping. */
package activity;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import result.CallbackEntry;

public class ResultRegistry {
    public final Map<Integer, String> requestCodeToKey = new HashMap<>();
    public final Map<String, CallbackEntry> keyToCallbacks = new HashMap<>();
    public final List<String> pendingKeys = new ArrayList<>();
    public final Map<String, Object> pendingResults = new HashMap<>();
    public final Set<String> launchedKeys = new HashSet<>();

    public boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        String key = requestCodeToKey.get(requestCode);
        if (key == null) return false;
        pendingResults.put(key, data);
        return true;
    }
}
