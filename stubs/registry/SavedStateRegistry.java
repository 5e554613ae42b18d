/* Stand-in for an androidx.activity internal that only the unreached files of src/main/java/activity use; it has just the members they call. The saved-state registry with its started flag. */
package registry;

import android.os.Bundle;

public final class SavedStateRegistry {
    public boolean started;
    public Bundle restored;
}
