/* Stand-in for an androidx.activity internal that only the unreached files of src/main/java/activity use; it has just the members they call. A collector of the activity's status. */
package j5;

public final class ActivityStatusCollector {
}
