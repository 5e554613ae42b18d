/* Stand-in (compile only): one variant of the multivariant playlist (its URL). */
package app.playlist;

import android.net.Uri;

public class Segment {
    public Uri uri;
}
