/* Stand-in (compile only): the state object that the unreached PlatformTask kind 1 creates for an owner. */
package activity;

public final class ActivityOwnerState {
    public final ActivityOwner owner;

    public ActivityOwnerState(ActivityOwner owner) {
        this.owner = owner;
    }
}
