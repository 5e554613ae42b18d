/* Stand-in for an androidx.activity internal that only the unreached files of src/main/java/activity use; it has just the members they call. Restores and saves an owner's state through its registry. */
package saving;

import android.os.Bundle;

import owners.SavedStateOwner;
import registry.SavedStateRegistry;

public final class SavedStateController {
    public final SavedStateOwner owner;
    public final SavedStateRegistry savedStateRegistry = new SavedStateRegistry();

    public SavedStateController(SavedStateOwner owner) {
        this.owner = owner;
    }

    public void performRestore(Bundle state) {
        savedStateRegistry.restored = state;
    }

    public void performSave(Bundle out) {
        if (savedStateRegistry.restored != null) out.putAll(savedStateRegistry.restored);
    }
}
