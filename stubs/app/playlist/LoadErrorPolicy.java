/* Stand-in (compile only): the playlist error listener of the media player's HLS tracker, as the unreached PlaylistLoadHandler names it. */
package app.playlist;

import android.net.Uri;

import app.util.LoadErrorInfo;

public interface LoadErrorPolicy {
    boolean onLoadError(Uri uri, LoadErrorInfo loadInfo, boolean canFallback);

    void release();
}
