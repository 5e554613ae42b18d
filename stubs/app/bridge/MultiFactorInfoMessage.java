/* Stand-in for the firebase_auth Flutter plugin (not served): an enrolled second factor. */
package app.bridge;

public class MultiFactorInfoMessage {
    public String displayName;
    public Double enrollmentTimestamp;
    public String factorId;
    public String uid;
    public String phoneNumber;
}
