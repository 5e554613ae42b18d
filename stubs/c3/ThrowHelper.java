/* Stand-in for a library throw helper (c3) that no registry serves: it raises the failure its callers report. */
package c3;

public final class ThrowHelper {
    /** A failed requirement: IllegalArgumentException with the message. */
    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    /** An unknown name: RuntimeException with the message. */
    public static void throwRuntime(String message) {
        throw new RuntimeException(message);
    }
}
