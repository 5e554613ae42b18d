/* Stand-in for Flutter's PlatformViewFactory (no codec: creation arguments pass as objects). */
package io.flutter.plugin.platform;

import android.content.Context;

public abstract class PlatformViewFactory {
    public abstract PlatformView create(Context context, int viewId, Object args);
}
