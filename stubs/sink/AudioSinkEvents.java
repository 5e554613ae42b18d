/* Stand-in for an audio sink listener (sink) that no registry serves. Only an unreached branch of tasks.TaskRunner uses it. */
package sink;

public class AudioSinkEvents {
}
