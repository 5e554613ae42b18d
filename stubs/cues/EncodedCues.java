/* Stand-in for Media3 (its subtitle and track-selection internals are not public): encoded cues that start at startTimeUs. */
package cues;

public final class EncodedCues {
    public final long startTimeUs;
    public final byte[] data;

    public EncodedCues(long startTimeUs, byte[] data) {
        this.startTimeUs = startTimeUs;
        this.data = data;
    }
}
