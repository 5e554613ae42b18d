/* Stand-in for an androidx.activity internal that only the unreached files of src/main/java/activity use; it has just the members they call. The owner of a saved-state registry. */
package owners;

import registry.SavedStateRegistry;

public interface SavedStateOwner {
    SavedStateRegistry getSavedStateRegistry();
}
