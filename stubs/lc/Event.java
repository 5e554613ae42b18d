/* Stand-in for an event base type (lc) that no registry serves. */
package lc;

public class Event {
}
