/*
 * Stand-in for the in-app-purchase plugin's callback outcome under the name the shrunk build gives
 * it. Only the unreached logging branches of app.billing.ResultHandler read it: the error it holds.
 */
package yb;

public final class o0_2 {
    public Throwable c;
}
