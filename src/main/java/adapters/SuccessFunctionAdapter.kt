package adapters

import activity.ActivityHolder
import callback.ResultCallback
import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A [FunctionAdapter] whose delegate is a reference to the `success` method of [ActivityHolder],
 * bound to the given [ResultCallback].
 */
public class SuccessFunctionAdapter(private val callback: ResultCallback) : FunctionAdapter {
    /**
     * A new reference is built on every access, so equality depends on FunctionReferenceImpl's own
     * equals over the bound callback and signature, not on identity.
     */
    private val success: FunctionReferenceImpl
        get() = FunctionReferenceImpl(1, callback, ActivityHolder::class.java, "success",
            "success(Ljava/lang/Object;)V", 0)
    override val functionDelegate: Function<*>
        get() = success

    override fun equals(other: Any?): Boolean =
        when (other) {
            is SuccessFunctionAdapter -> success == other.success
            else -> false
        }

    override fun hashCode(): Int = success.hashCode()

}
