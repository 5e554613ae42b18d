package app.firebase;

import com.google.android.gms.tasks.TaskCompletionSource;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin;

import java.util.ArrayList;

import bridge.WebViewBridge;
import app.bridge.ResultCallback;

import app.config.ConfigureTask;

/**
 * Same shape as FirebaseAppHostApiHandler. The work runs on the shared cached pool, and the reply is
 * sent when its completion source finishes, never on return.
 */
public final class FirebaseCoreHostApiHandler implements BasicMessageChannel.MessageHandler<Object> {
    public final int type;
    public final FirebaseCoreHostApi host;

    public FirebaseCoreHostApiHandler(FirebaseCoreHostApi coreHostApi, int i) {
        this.type = i;
        this.host = coreHostApi;
    }

    @Override
    public final void onMessage(Object obj, BasicMessageChannel.Reply<Object> reply) {
        int i = this.type;
        FirebaseCoreHostApi coreHostApi = this.host;
        switch (i) {
            case 0: {
                ArrayList replyList = new ArrayList();
                ArrayList arguments = (ArrayList) obj;
                String appName = (String) arguments.get(0);
                // Index 1 must already be a FirebaseOptionsData. Any other type fails the cast,
                // and no task is queued.
                FirebaseOptionsData firebaseOptionsData = (FirebaseOptionsData) arguments.get(1);
                ResultCallback resultCallback = new ResultCallback(replyList, reply, 9);
                FirebasePlugin firebasePlugin = (FirebasePlugin) coreHostApi;
                firebasePlugin.getClass();
                TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
                FlutterFirebasePlugin.cachedThreadPool.execute(new ConfigureTask(firebasePlugin, firebaseOptionsData, appName, taskCompletionSource));
                taskCompletionSource.getTask().addOnCompleteListener(new WebViewBridge(resultCallback, 10));
                return;
            }
            case 1: {
                ArrayList replyList = new ArrayList();
                ResultCallback resultCallback = new ResultCallback(replyList, reply, 10);
                FirebasePlugin firebasePlugin = (FirebasePlugin) coreHostApi;
                firebasePlugin.getClass();
                TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
                // Handler type 1 runs PluginInitTask type 1, which blocks in Tasks.await. It
                // therefore has to stay on the pool and not the calling thread.
                FlutterFirebasePlugin.cachedThreadPool.execute(new PluginInitTask(firebasePlugin, taskCompletionSource, 1));
                taskCompletionSource.getTask().addOnCompleteListener(new WebViewBridge(resultCallback, 10));
                return;
            }
            default: {
                ArrayList replyList = new ArrayList();
                ResultCallback resultCallback = new ResultCallback(replyList, reply, 11);
                FirebasePlugin firebasePlugin = (FirebasePlugin) coreHostApi;
                firebasePlugin.getClass();
                TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
                // Handler type 2 and above run PluginInitTask type 0. That yields the options
                // object, or an exception when none can be loaded.
                FlutterFirebasePlugin.cachedThreadPool.execute(new PluginInitTask(firebasePlugin, taskCompletionSource, 0));
                taskCompletionSource.getTask().addOnCompleteListener(new WebViewBridge(resultCallback, 10));
                return;
            }
        }
    }
}
