/*
 * Stand-in for datatransport's Uploader under the short name the code uses; transport-runtime
 * keeps these members private, so its public API cannot stand here.
 * Only the unreached uploader branch of app.filereader.ActionRunnable (kind 3) uses it: it compiles and does nothing.
 */
package bb;

public abstract class c_2 {
    public Object b;
    public Object e;
    public Object f;
    public Object h;

    public abstract void h(l6.i_2 transportContext, int attempt);
}
