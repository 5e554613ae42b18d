/* Stand-in for the firebase_auth Flutter plugin (not served): an ID token with its times and claims. */
package app.bridge;

import java.util.Map;

public class IdTokenResultMessage {
    public String token;
    public Long expirationTimestamp;
    public Long authTimestamp;
    public Long issuedAtTimestamp;
    public String signInProvider;
    public Map<String, Object> claims;
    public String signInSecondFactor;
}
