/* Stand-in for Play Billing (served, but these dead branches call members it does not make public): a billing response code with its messages. */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;
    private final int subResponseCode;

    public BillingResult(int responseCode, String debugMessage, int subResponseCode) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
        this.subResponseCode = subResponseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public long getSubResponseCode() {
        return subResponseCode;
    }
}
