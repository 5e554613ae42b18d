/* Stand-in for a datatransport backend (backends) as the scheduler sees it: it prepares an event for sending. Only an unreached branch of tasks.TaskRunner uses it. */
package backends;

public interface BackendAdapter {
    Object prepare(Object event);
}
