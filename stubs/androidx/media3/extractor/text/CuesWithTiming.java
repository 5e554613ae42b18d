/* Stand-in for Media3 (its subtitle and track-selection internals are not public): cues with their start, duration and end. */
package androidx.media3.extractor.text;

import java.util.List;

public final class CuesWithTiming {
    public final List<Object> cues;
    public final long startTimeUs;
    public final long durationUs;
    public final long endTimeUs;

    public CuesWithTiming(List<Object> cues, long startTimeUs, long durationUs) {
        this.cues = cues;
        this.startTimeUs = startTimeUs;
        this.durationUs = durationUs;
        this.endTimeUs = startTimeUs + durationUs;
    }
}
