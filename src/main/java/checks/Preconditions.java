package checks;

/** Argument checks. */
public final class Preconditions {
    private Preconditions() {
    }

    /** Throws a NullPointerException with the given message. */
    public static void throwNull(String message) {
        throw new NullPointerException(message);
    }
}
