/* Stand-in for an obfuscated event base type (lc) that no registry serves. */
package lc;

public class Event {
}
