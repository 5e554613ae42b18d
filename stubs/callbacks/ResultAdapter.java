/* Stand-in for the in_app_purchase Flutter plugin (not served): adapts a result function to a pigeon reply. */
package callbacks;

public class ResultAdapter {
    public final Object callback;
    public final int kind;

    public ResultAdapter(Object callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }
}
