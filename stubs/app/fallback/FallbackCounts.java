/* Stand-in (compile only): the fallback options of a load error policy (locations and tracks, in all and excluded). */
package app.fallback;

public final class FallbackCounts {
    public final int locations;
    public final int excludedLocations;
    public final int tracks;
    public final int excludedTracks;

    public FallbackCounts(int locations, int excludedLocations, int tracks, int excludedTracks) {
        this.locations = locations;
        this.excludedLocations = excludedLocations;
        this.tracks = tracks;
        this.excludedTracks = excludedTracks;
    }
}
