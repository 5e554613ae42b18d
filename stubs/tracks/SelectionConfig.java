/* Stand-in for Media3 (its subtitle and track-selection internals are not public): track selection parameters. */
package tracks;

public class SelectionConfig {
}
