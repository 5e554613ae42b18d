/*
 * Stand-in for datatransport's WorkScheduler under the short name the code uses.
 * Only the unreached uploader branch of app.filereader.ActionRunnable (kind 3) uses it: it compiles and does nothing.
 */
package m8;

public interface m_2 {
    void G(l6.i_2 transportContext, int attempt, boolean force);
}
