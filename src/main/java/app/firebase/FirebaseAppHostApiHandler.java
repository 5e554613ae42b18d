package app.firebase;

import com.google.android.gms.tasks.TaskCompletionSource;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin;

import java.util.ArrayList;

import bridge.WebViewBridge;
import app.bridge.ResultCallback;

import app.tasks.DeleteAppTask;

/**
 * Message handler whose type picks the operation. b returns once the work is queued, and the reply
 * is sent later from the task's completion listener.
 */
public final class FirebaseAppHostApiHandler implements BasicMessageChannel.MessageHandler<Object> {
    public final int type;
    public final FirebaseAppHostApi host;

    public FirebaseAppHostApiHandler(FirebaseAppHostApi pluginHost, int i) {
        this.type = i;
        this.host = pluginHost;
    }

    @Override
    public final void onMessage(Object obj, BasicMessageChannel.Reply<Object> reply) {
        int i = this.type;
        FirebaseAppHostApi pluginHost = this.host;
        switch (i) {
            case 0: {
                ArrayList replyList = new ArrayList();
                // Arguments are positional: index 0 is the app name and index 1 the Boolean. A
                // shorter list, a wrong type, or a host that is not a FirebasePlugin throws before
                // any task is queued.
                ArrayList arguments = (ArrayList) obj;
                String appName = (String) arguments.get(0);
                Boolean enabled = (Boolean) arguments.get(1);
                ResultCallback resultCallback = new ResultCallback(replyList, reply, 6);
                ((FirebasePlugin) pluginHost).getClass();
                TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
                // The type numbers are crossed: handler type 0 queues AutoCollectionTask type 1,
                // and handler type 1 queues type 0. Swapping them changes which setting each
                // message affects.
                FlutterFirebasePlugin.cachedThreadPool.execute(new AutoCollectionTask(appName, enabled, taskCompletionSource, 1));
                taskCompletionSource.getTask().addOnCompleteListener(new WebViewBridge(resultCallback, 9));
                return;
            }
            case 1: {
                ArrayList replyList = new ArrayList();
                ArrayList arguments = (ArrayList) obj;
                String appName = (String) arguments.get(0);
                Boolean enabled = (Boolean) arguments.get(1);
                ResultCallback resultCallback = new ResultCallback(replyList, reply, 7);
                ((FirebasePlugin) pluginHost).getClass();
                TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
                FlutterFirebasePlugin.cachedThreadPool.execute(new AutoCollectionTask(appName, enabled, taskCompletionSource, 0));
                taskCompletionSource.getTask().addOnCompleteListener(new WebViewBridge(resultCallback, 9));
                return;
            }
            default: {
                ArrayList replyList = new ArrayList();
                String appName = (String) ((ArrayList) obj).get(0);
                // Only index 0 is read here. Extra arguments are ignored.
                ResultCallback resultCallback = new ResultCallback(replyList, reply, 8);
                ((FirebasePlugin) pluginHost).getClass();
                TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
                FlutterFirebasePlugin.cachedThreadPool.execute(new DeleteAppTask(18, appName, taskCompletionSource));
                taskCompletionSource.getTask().addOnCompleteListener(new WebViewBridge(resultCallback, 9));
                return;
            }
        }
    }
}
