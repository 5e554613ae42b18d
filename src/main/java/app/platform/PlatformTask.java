/*
 * Runs one of several deferred actions chosen by kind against the payload, which must have the
 * type that kind casts to or a ClassCastException follows. It returns either a computed value or
 * Unit for side-effect actions such as relaunching the app, stopping a background task or
 * cancelling a coroutine job.
 */
package app.platform;

import activity.ActivityOwner;
import activity.ActivityOwnerState;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.billing.DeviceDataPlugin;
import app.billing.HealthConnectHandler;

import dev.fluttercommunity.plus.share.Share;

import java.util.ArrayList;
import java.util.List;

import tasks.BackgroundTask;
import tasks.TaskHost;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.Job;

public final class PlatformTask implements Function0 {

    public final int kind;

    public final Object payload;

    public PlatformTask(Object obj, int kind) {
        this.kind = kind;
        this.payload = obj;
    }

    @Override
    public final Object invoke() {

        final Unit unit = Unit.INSTANCE;
        final Object obj = this.payload;
        switch (this.kind) {
            case 0:
                Share request = (Share) obj;
                Context context = request.activity;
                // Prefers the attached activity and falls back to the stored context; for example,
                // package a.b gives a.b.flutter.share_provider.
                return (context == null ? request.context : context).getPackageName() + ".flutter.share_provider";
            case 1:
                return new ActivityOwnerState((ActivityOwner) obj);
            case 2:
                Activity activity = (Activity) obj;
                Intent launchIntentForPackage = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                if (launchIntentForPackage != null) {
                    // The package is cleared, and CLEAR_TOP then removes activities above an
                    // existing instance of the launch activity instead of stacking a new copy.
                    launchIntentForPackage.setPackage(null);
                }
                if (launchIntentForPackage != null) {
                    launchIntentForPackage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                activity.startActivity(launchIntentForPackage);
                return unit;
            case 3:
                return ((ArrayList) obj).iterator();
            case 4:
                BackgroundTask task = ((TaskHost) obj).task;
                if (task != null && task.isRunning()) {
                    // Both flags are raised only while the task reports running; a missing or idle
                    // task is left alone.
                    task.stopRequested.set(true);
                    task.cancelRequested.set(true);
                }
                return unit;
            case 5:
                DeviceDataPlugin deviceDataPlugin = (DeviceDataPlugin) obj;
                return new HealthConnectHandler(deviceDataPlugin.getContext());
            default:
                Job cancellable = (Job) obj;
                // A null cause cancels the job with the default CancellationException.
                cancellable.cancel(null);
                return unit;
        }
    }
}
