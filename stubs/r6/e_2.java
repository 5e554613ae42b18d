/*
 * Stand-in for a datatransport critical section under the short name the code uses.
 * Only the unreached uploader branch of app.filereader.ActionRunnable (kind 3) uses it: it compiles and does nothing.
 */
package r6;

public final class e_2 {
    public final s6.f_2 target;
    public final int kind;

    public e_2(s6.f_2 target, int kind) {
        this.target = target;
        this.kind = kind;
    }
}
