/* Stand-in for Media3 (its subtitle and track-selection internals are not public): queues encoded cues and outputs them. */
package cues;

import java.util.ArrayList;
import java.util.List;

public abstract class CueBuffer {
    public final List<EncodedCues> pending = new ArrayList<>();
    public long loadPositionUs;

    public abstract void output(EncodedCues entry);
}
