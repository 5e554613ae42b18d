/* Stand-in for the firebase_auth Flutter plugin (not served): a second-factor session message. */
package bridge;

public class PigeonMultiFactorSession {
    public String id;
}
