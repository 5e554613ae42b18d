/* Stand-in for Media3 (its subtitle and track-selection internals are not public): makes the track entries of a group. */
package tracks;

import androidx.media3.common.TrackGroup;
import collect.BuiltList;

public interface TrackEntryFactory {
    BuiltList create(int rendererIndex, TrackGroup group, int[] support);
}
