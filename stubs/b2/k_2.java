/*
 * Stand-in for a value holder under the short name the code uses. Only the unreached kinds 0
 * and 1 of app.billing.ResultHandler use it: the getter they call.
 */
package b2;

public abstract class k_2 {
    public abstract Object b();
}
