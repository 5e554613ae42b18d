package adapters

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A [FunctionAdapter] whose delegate is a reference to the `success` method of [MethodChannel.Result],
 * bound to the given result.
 */
public class SuccessFunctionAdapter(private val callback: MethodChannel.Result) : FunctionAdapter {
    /**
     * A new reference is built on every access, so equality depends on FunctionReferenceImpl's own
     * equals over the bound callback and signature, not on identity.
     */
    private val success: FunctionReferenceImpl
        get() = FunctionReferenceImpl(1, callback, MethodChannel.Result::class.java, "success",
            "success(Ljava/lang/Object;)V", 0)
    override fun getFunctionDelegate(): Function<*> = success

    override fun equals(other: Any?): Boolean =
        when (other) {
            is SuccessFunctionAdapter -> success == other.success
            else -> false
        }

    override fun hashCode(): Int = success.hashCode()

}
