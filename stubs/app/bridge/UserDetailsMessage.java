/* Stand-in for the firebase_auth Flutter plugin (not served): a user with the data of each provider. */
package app.bridge;

import java.util.List;

public class UserDetailsMessage {
    public UserInfoMessage userInfo;
    public List<?> providerData;
}
