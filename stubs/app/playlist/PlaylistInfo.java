/* Stand-in (compile only): the multivariant playlist that the unreached PlaylistLoadHandler reads. */
package app.playlist;

import java.util.List;

public class PlaylistInfo {
    public List segments;
}
