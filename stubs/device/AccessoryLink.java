/* Stand-in for an accessory link (device) that no registry serves: its output stream. Only an unreached branch of tasks.TaskRunner uses it. */
package device;

import java.io.OutputStream;

public class AccessoryLink {
    public OutputStream output;
}
