/* Stand-in for the firebase_auth Flutter plugin (not served): a phone credential message. */
package bridge;

public class PigeonPhoneCredential {
    public String verificationId;
    public String smsCode;
}
