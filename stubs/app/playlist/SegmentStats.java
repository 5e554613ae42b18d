/* Stand-in (compile only): the per-playlist bundle of the HLS tracker: excluded until a time, in elapsed realtime. */
package app.playlist;

import android.os.SystemClock;

public class SegmentStats {
    public long excludeUntil;

    public static boolean exclude(SegmentStats stats, long durationMs) {
        stats.excludeUntil = SystemClock.elapsedRealtime() + durationMs;
        return true;
    }
}
