/* Stand-in for an androidx.activity internal that only the unreached files of src/main/java/activity use; it has just the members they call. The activity's back fallback: kind 0 finishes the activity. */
package activity;

public final class ActivityRunnable implements Runnable {
    public final ComponentActivity activity;
    public final int kind;

    public ActivityRunnable(ComponentActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
