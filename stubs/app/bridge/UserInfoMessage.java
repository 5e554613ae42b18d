/* Stand-in for the firebase_auth Flutter plugin (not served): a user's own fields. */
package app.bridge;

import java.util.ArrayList;

public class UserInfoMessage {
    public String uid;
    public String email;
    public String displayName;
    public String photoUrl;
    public String phoneNumber;
    public Boolean isAnonymous;
    public Boolean isEmailVerified;
    public String providerId;
    public String tenantId;
    public String refreshToken;
    public Long creationTimestamp;
    public Long lastSignInTimestamp;

    public ArrayList<Object> toList() {
        ArrayList<Object> list = new ArrayList<>(12);
        list.add(uid);
        list.add(email);
        list.add(displayName);
        list.add(photoUrl);
        list.add(phoneNumber);
        list.add(isAnonymous);
        list.add(isEmailVerified);
        list.add(providerId);
        list.add(tenantId);
        list.add(refreshToken);
        list.add(creationTimestamp);
        list.add(lastSignInTimestamp);
        return list;
    }
}
