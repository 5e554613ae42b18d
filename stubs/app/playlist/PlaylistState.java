/* Stand-in (compile only): the HLS playlist tracker's state that the unreached PlaylistLoadHandler reads. */
package app.playlist;

import java.util.HashMap;
import java.util.List;

public class PlaylistState {
    public HashMap stats;
    public Object current;
    public PlaylistInfo playlistInfo;
    public RetryPolicy mediaHelper;
    public List listeners;
}
