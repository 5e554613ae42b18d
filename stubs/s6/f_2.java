/*
 * Stand-in for datatransport's SynchronizationGuard under the short name the code uses.
 * Only the unreached uploader branch of app.filereader.ActionRunnable (kind 3) uses it: it compiles and does nothing.
 */
package s6;

public interface f_2 {
    Object f(Object criticalSection);
}
