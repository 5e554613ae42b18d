/* Stand-in for the google_sign_in Flutter plugin (not served): error codes of an authorization. */
package errors;

public enum ErrorCode {
    AUTHORIZE_FAILURE
}
