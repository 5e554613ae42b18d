/* Stand-in (compile only): the value that DefaultValueFactory's unreached kinds 1-4 and 9-13 create; only its kind is known. */
package app.browser;

public final class BrowserVariant {
    public final int kind;

    public BrowserVariant(int kind) {
        this.kind = kind;
    }
}
