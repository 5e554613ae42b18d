/* Stand-in for an androidx.activity internal that only the unreached files of src/main/java/activity use; it has just the members they call. The owner of a back-pressed dispatcher. */
package activity;

public interface OnBackPressedDispatcherOwner {
    BackPressedDispatcher getOnBackPressedDispatcher();
}
