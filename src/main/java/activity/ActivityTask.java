/*
 * Runnable that acts on one ComponentActivity: for kind 0 it calls
 * ComponentActivity.ensureInitialized on it, and for any other kind it invalidates its options
 * menu.
 */
package activity;

public final class ActivityTask implements Runnable {
    public final int kind;
    public final ComponentActivity activity;

    public ActivityTask(ComponentActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ComponentActivity.ensureInitialized(activity);
                return;
            default:
                activity.invalidateOptionsMenu();
                return;
        }
    }
}
