/* Stand-in for an obfuscated library throw helper (c3) that no registry serves: it raises the failure its callers report. */
package c3;

public final class Logger2 {
    /** A failed requirement: IllegalArgumentException with the message. */
    public static void logError(String message) {
        throw new IllegalArgumentException(message);
    }

    /** An unknown name: RuntimeException with the message. */
    public static void reportFailure(String message) {
        throw new RuntimeException(message);
    }
}
