/*
 * Stand-in for the step of the device's app start that makes the app's content providers
 * (ActivityThread.installContentProviders), which Robolectric leaves out: each provider the app's
 * manifest declares is made and attached, highest initOrder first, which runs its onCreate (so
 * firebase-common's FirebaseInitProvider makes the default FirebaseApp, as on a device). The
 * content resolver does not route to them; nothing in the app queries them.
 */
package standins;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import java.util.Arrays;
import java.util.Comparator;

public final class ContentProvidersStandIn {
    private ContentProvidersStandIn() {}

    public static void install(Context context) {
        try {
            ProviderInfo[] providers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            if (providers == null) return;
            Arrays.sort(providers, Comparator.comparingInt((ProviderInfo info) -> info.initOrder).reversed());
            for (ProviderInfo info : providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                provider.attachInfo(context, info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
