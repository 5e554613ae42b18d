/* Stand-in for a media period id (source) that no registry serves. Only an unreached branch of tasks.TaskRunner uses it. */
package source;

public class PeriodId {
}
