/* Stand-in for the google_sign_in Flutter plugin (not served): receives an authorization outcome. */
package callbacks;

public interface AuthorizationCallback {
    void onResult(Object result);
}
