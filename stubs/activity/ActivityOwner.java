/* Stand-in (compile only): the owner type that the unreached PlatformTask kind 1 wraps. */
package activity;

public interface ActivityOwner {
}
