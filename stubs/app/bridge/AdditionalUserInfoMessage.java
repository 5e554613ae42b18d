/* Stand-in for the firebase_auth Flutter plugin (not served): what a sign-in adds about the user. */
package app.bridge;

import java.util.Map;

public class AdditionalUserInfoMessage {
    public Boolean isNewUser;
    public String providerId;
    public String username;
    public String authorizationCode;
    public Map<String, Object> profile;
}
