/* Stand-in for Media3 (its subtitle and track-selection internals are not public): one selectable track of a group. */
package tracks;

import androidx.media3.common.TrackGroup;

public class TrackEntry {
    public final int rendererIndex;
    public final TrackGroup group;
    public final int trackIndex;
    public final SelectionConfig config;
    public final int support;

    public TrackEntry(int rendererIndex, TrackGroup group, int trackIndex, SelectionConfig config, int support) {
        this.rendererIndex = rendererIndex;
        this.group = group;
        this.trackIndex = trackIndex;
        this.config = config;
        this.support = support;
    }
}
