/*
 * Runnable that carries one deferred action, chosen by kind, together with a target, an int index
 * and a payload whose real types depend on that kind. Kind 0 delivers an activity result to a
 * ResultRegistry by request code, and kind 1 turns an IntentSender launch failure into a cancelled
 * result for that registry. Kind 2 forwards a value to a ResultDispatcher, and kind 3 notifies
 * every live holder in a listener set. Any other kind reports a result on an AacEncoderPlugin. The
 * casts in run() throw ClassCastException if the constructor received arguments that do not match
 * the kind.
 */
package activity;

import android.content.Intent;
import android.content.IntentSender;

import io.flutter.plugin.common.MethodChannel;

import channels.ResultDispatcher;

import dispatch.ResultHolder;

import holders.AtomicHolder;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import listeners.EventInvoker;
import listeners.ListenerHolder;

import recording.AacEncoderPlugin;

import result.CallbackEntry;
import result.ChannelListener;

public final class ActivityResultTask implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * Request code, result id or change id, depending on kind.
     */
    public final int index;
    public final Object payload;

    public ActivityResultTask(Object target, int index, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ResultRegistry resultRegistry = (ResultRegistry) target;
                int requestCode = index;
                AtomicHolder atomicHolder = (AtomicHolder) payload;
                Object obj = atomicHolder.value;
                // A request code with no registered key means the result is dropped silently.
                String str = (String) resultRegistry.requestCodeToKey.get(requestCode);
                if (str != null) {
                    CallbackEntry callbackEntry = (CallbackEntry) resultRegistry.keyToCallbacks.get(str);
                    ChannelListener activityResultCallback = callbackEntry != null ? callbackEntry.callback : null;
                    // With no callback attached yet, the result is parked in pendingResults under
                    // its key, replacing any earlier one, so it can be picked up later.
                    if (activityResultCallback == null) {
                        resultRegistry.pendingKeys.remove(str);
                        resultRegistry.pendingResults.put(str, obj);
                    } else if (resultRegistry.launchedKeys.remove(str)) {
                        activityResultCallback.onResult(obj);
                    }
                }
                return;
            }
            case 1:
                ResultRegistry resultRegistry2 = (ResultRegistry) target;
                int requestCode = index;
                IntentSender.SendIntentException exception = (IntentSender.SendIntentException) payload;
                // A failed IntentSender launch is reported as an ordinary result: result code 0
                // plus an Intent that carries the exception under the contract's extra.
                Intent intent = new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception);
                resultRegistry2.dispatchResult(requestCode, 0, intent);
                return;
            case 2:
                ResultHolder resultHolder = (ResultHolder) target;
                int resultId = index;
                Object value = payload;
                ((ResultDispatcher) resultHolder.dispatcher).dispatch(resultId, value);
                return;
            case 3:
                CopyOnWriteArraySet copyOnWriteArraySet = (CopyOnWriteArraySet) target;
                int changeId = index;
                EventInvoker eventInvoker = (EventInvoker) payload;
                Iterator<ListenerHolder> it = copyOnWriteArraySet.iterator();
                while (it.hasNext()) {
                    ListenerHolder holder = it.next();
                    if (!holder.removed) {
                        // A changeId of -1 means no change notification is sent; the listener is
                        // still invoked.
                        if (changeId != -1) {
                            holder.notifier.notifyChange(changeId);
                        }
                        // The holder is marked dispatched before the invoker runs, even if invoke
                        // then throws.
                        holder.dispatched = true;
                        eventInvoker.invoke(holder.listener);
                    }
                }
                return;
            default:
                AacEncoderPlugin aacEncoderPlugin = (AacEncoderPlugin) target;
                // The constant true is passed for every task of this kind.
                AacEncoderPlugin.reportResult(aacEncoderPlugin, index, true, (MethodChannel.Result) payload);
                return;
        }
    }
}
