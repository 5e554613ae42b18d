/* Stand-in for Media3 (its subtitle and track-selection internals are not public): a group of track formats. */
package androidx.media3.common;

public final class TrackGroup {
    public final int length;

    public TrackGroup(int length) {
        this.length = length;
    }
}
