/* Stand-in for the in_app_purchase Flutter plugin (not served): a billing result message. */
package app.billing;

public class BillingOutcome {
    public final BillingResponse responseCode;
    public final String debugMessage;
    public final long subResponseCode;

    public BillingOutcome(BillingResponse responseCode, String debugMessage, long subResponseCode) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
        this.subResponseCode = subResponseCode;
    }
}
