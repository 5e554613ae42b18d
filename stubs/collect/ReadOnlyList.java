/* Stand-in for Media3's use of an immutable list (Guava is not on the app's compile path): makes list builders. */
package collect;

public final class ReadOnlyList {
    private ReadOnlyList() {}

    public static ReadOnlyListBuilder builder() {
        return new ReadOnlyListBuilder();
    }
}
