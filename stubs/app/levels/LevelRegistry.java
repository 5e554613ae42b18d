/* Stand-in (compile only): the Health Connect client's table of features and the platform extension each needs; no feature is listed. */
package app.levels;

import java.util.HashMap;
import java.util.Map;

public final class LevelRegistry {
    public static final Map entries = new HashMap();
}
