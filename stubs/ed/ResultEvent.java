/* Stand-in for an obfuscated result event (ed) that no registry serves. */
package ed;

public class ResultEvent extends lc.Event {
}
