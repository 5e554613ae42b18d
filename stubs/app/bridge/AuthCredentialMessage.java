/* Stand-in for the firebase_auth Flutter plugin (not served): a credential as Dart sees it, with its cache token. */
package app.bridge;

public class AuthCredentialMessage {
    public String providerId;
    public String signInMethod;
    public Long nativeId;
    public String accessToken;
}
