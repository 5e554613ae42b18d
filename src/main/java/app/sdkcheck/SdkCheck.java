/*
 * Reports a capability level of 1 or 2. Kind 0, used by DEFAULT, is always 1. Any other kind
 * returns 2 only when registry entry 4 has service info and the device meets that info's required
 * extension version.
 */
package app.sdkcheck;

import android.os.Build;
import android.os.ext.SdkExtensions;

import app.levels.LevelRegistry;
import app.levels.LevelSource;

public final class SdkCheck implements LevelSource {
    public static final SdkCheck DEFAULT = new SdkCheck(0);
    public final int kind;

    public SdkCheck(int kind) {
        this.kind = kind;
    }

    @Override
    public final int level() {
        switch (this.kind) {
            case 0:
                return 1;
            default:
                // A missing entry or missing info gives level 1.
                ServiceEntry entry = (ServiceEntry) LevelRegistry.entries.get(4);
                if (entry != null) {
                    ServiceInfo info = entry.info;
                    // Level 2 needs API 34 and an extension version at least as high as the entry's.
                    if (info != null && Build.VERSION_CODES.UPSIDE_DOWN_CAKE <= Build.VERSION.SDK_INT) {
                        // For example, with requiredVersion 7 an extension version of 8 gives 2,
                        // while 6 gives 1.
                        if (info.requiredVersion.intValue() <= SdkExtensions.getExtensionVersion(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)) {
                            return 2;
                        }
                    }
                }
                return 1;
        }
    }
}
