/* Stand-in for the firebase_auth Flutter plugin (not served): a TOTP secret message. */
package bridge;

public class PigeonTotpSecret {
    public Long codeInterval;
    public Long codeLength;
    public Long deadline;
    public String algorithm;
    public String secretKey;
}
