/* Stand-in for the google_sign_in Flutter plugin (not served): an error with its code and details. */
package errors;

public class BridgeError extends RuntimeException {
    public final ErrorCode code;
    public final Object details;

    public BridgeError(ErrorCode code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
