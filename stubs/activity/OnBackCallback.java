/* Stand-in for an androidx.activity internal that only the unreached files of src/main/java/activity use; it has just the members they call. A back-press callback. */
package activity;

public class OnBackCallback {
    public boolean handled;

    public void handleBackPress() {
        handled = true;
    }
}
