/* Stand-in (compile only): the Health Connect client's connection settings (a version), as the unreached ConnectionManager names them. */
package app.options;

public final class ConnectionOptions {
    public final int version;

    public ConnectionOptions(int version) {
        this.version = version;
    }
}
