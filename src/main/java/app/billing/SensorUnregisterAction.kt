/*
 * Holds two cleanup actions for a request. SensorUnregisterAction stops sensor delivery and
 * removes the scheduled timeout. RequestCancelAction clears the shared flag, removes the timeout
 * and hands the stored channel result to cancelIfPending.
 */
package app.billing

import android.hardware.SensorManager
import app.media.MediaHelper
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

class SensorUnregisterAction(
    val sensorManager: SensorManager,
    val listener: SensorListener,
    val timeoutHolder: Ref.ObjectRef<Runnable?>,
    val owner: DeviceDataPlugin
) : () -> Unit {
    override fun invoke() {
        sensorManager.unregisterListener(listener)

        // A null holder means no timeout is set, so nothing is removed.
        timeoutHolder.element?.let(
            owner.mainHandler::removeCallbacks
        )
    }
}

class RequestCancelAction(
    val state: Ref.BooleanRef,
    val owner: DeviceDataPlugin,
    val timeoutHolder: Ref.ObjectRef<Runnable?>,
    val extra: Ref.ObjectRef<MethodChannel.Result?>
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared first, so a LocationCallback success arriving later returns early.
        // If the holder is still null, the exception is thrown after the flag is already false,
        // and cancelIfPending is not reached.
        state.element = false

        // timeout 句柄按延迟初始化处理，未设置时视为未初始化
        val timeout = timeoutHolder.element
            ?: throw UninitializedPropertyAccessException("lateinit property timeout has not been initialized")
        owner.mainHandler.removeCallbacks(timeout)

        MediaHelper.cancelIfPending(owner, extra)
    }
}
