/* Stand-in for the webview Flutter plugin's instance manager (outside code no registry serves): the native instances known to Dart. Only an unreached branch of tasks.TaskRunner uses it. */
package webview;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class InstanceRegistry {
    public final Set<Object> instances = Collections.newSetFromMap(new IdentityHashMap<>());

    public boolean contains(Object instance) {
        return instances.contains(instance);
    }
}
