/*
 * Handles a failed load of a playlist segment. While the owner has no current item, it counts the
 * playlist's segments that are still excluded and passes that count, with the segment total, to
 * the media helper's retry policy. A decision of type 2 excludes the failed URI for the decision's
 * duration. release removes this handler from the owner's listeners.
 */
package app.playlist;

import android.net.Uri;
import android.os.SystemClock;

import app.fallback.FallbackCounts;
import app.retry.RetryDecision;
import app.util.LoadErrorInfo;

import java.util.HashMap;
import java.util.List;

public final class PlaylistLoadHandler implements LoadErrorPolicy {
    public final PlaylistState owner;

    public PlaylistLoadHandler(PlaylistState owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onLoadError(Uri uri, LoadErrorInfo loadInfo, boolean canFallback) {
        PlaylistState state = this.owner;
        HashMap stats = state.stats;
        // When a current item is set, nothing is excluded and the method returns false.
        if (state.current == null) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            PlaylistInfo playlistInfo = state.playlistInfo;
            List segments = playlistInfo.segments;
            // Count segments that are still excluded.
            int count = 0;
            for (int i = 0; i < segments.size(); i++) {
                SegmentStats segmentStats =
                        (SegmentStats)
                                stats.get(((Segment) segments.get(i)).uri);
                // Exclusion times use elapsedRealtime, so clock changes don't affect them;
                // segments with no stats count as not excluded. For example, 4 segments with one
                // excludeUntil still ahead give count 1.
                if (segmentStats != null && elapsedRealtime < segmentStats.excludeUntil) {
                    count++;
                }
            }
            // The last two arguments are the total segment count and the still-excluded count
            // found above.
            FallbackCounts counts = new FallbackCounts(1, 0, state.playlistInfo.segments.size(), count);
            state.mediaHelper.getClass();
            RetryDecision decision = state.mediaHelper.getRetryBackoff(counts, loadInfo);
            // A null decision, any other type, or a URI with no stats all fall through to return
            // false.
            if (decision != null && decision.type == 2) {
                SegmentStats target = (SegmentStats) stats.get(uri);
                if (target != null) {
                    return SegmentStats.exclude(target, decision.duration);
                }
            }
        }
        return false;
    }

    @Override
    public final void release() {
        this.owner.listeners.remove(this);
    }
}
