/*
 * Stand-in for datatransport's TransportContext under the short name the code uses.
 * Only the unreached uploader branch of app.filereader.ActionRunnable (kind 3) uses it: it compiles and does nothing.
 */
package l6;

public abstract class i_2 {
}
