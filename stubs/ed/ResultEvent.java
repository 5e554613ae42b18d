/* Stand-in for a result event (ed) that no registry serves. */
package ed;

public class ResultEvent extends lc.Event {
}
