/*
 * Stand-in for datatransport's SynchronizationException under the short name the code uses.
 * Only the unreached uploader branch of app.filereader.ActionRunnable (kind 3) uses it: it compiles and does nothing.
 */
package t6;

public class a_2 extends RuntimeException {
}
