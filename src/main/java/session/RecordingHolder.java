package session;

/**
 * The one recording session the app may hold at a time: owner is the owner token that claimed it,
 * or null while it is free.
 */
public final class RecordingHolder {
    public volatile String owner;

    /** Whether this owner holds the session. */
    public synchronized boolean isActiveSession(String owner) {
        return owner != null && owner.equals(this.owner);
    }

    /** Frees the session if this owner holds it; true when it did. */
    public synchronized boolean releaseOwner(String owner) {
        if (!isActiveSession(owner)) {
            return false;
        }
        this.owner = null;
        return true;
    }
}
