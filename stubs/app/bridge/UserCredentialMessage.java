/* Stand-in for the firebase_auth Flutter plugin (not served): the outcome of a sign-in. */
package app.bridge;

public class UserCredentialMessage {
    public UserDetailsMessage user;
    public AdditionalUserInfoMessage additionalUserInfo;
    public AuthCredentialMessage credential;
}
