/* Stand-in (compile only): the stripped handler of the Health Connect client's listener messages. */
package app.stubs;

public final class Stubs {
    public static void handle() {
        throw new UnsupportedOperationException("Health Connect client IPC is not part of this app");
    }
}
