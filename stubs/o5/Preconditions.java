/* Stand-in for a library precondition helper (o5) that no registry serves: it throws as a failed check does. */
package o5;

public final class Preconditions {
    /** A required value was null. */
    public static void warn(String message) {
        throw new NullPointerException(message);
    }

    public static void warnNull() {
        throw new NullPointerException();
    }

    /** A set literal held the same element twice. */
    public static void reportDuplicate(Object element, String prefix) {
        throw new IllegalArgumentException(prefix + element);
    }
}
