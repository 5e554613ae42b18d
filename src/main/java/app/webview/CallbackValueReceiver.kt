/*
 * Bridges a WebView ValueCallback to a Kotlin consumer of Result, delivering each received value
 * wrapped as a successful Result.
 */
package app.webview

import android.webkit.ValueCallback

private typealias ResultConsumer = (Result<Any?>) -> Unit

/** Invokes the wrapped callback with a [Result] holding the value received by the [ValueCallback]. */
internal class CallbackValueReceiver<T>(
    private val target: Function1<*, *>,
    private val kind: Int
) : ValueCallback<Any?> {

    override fun onReceiveValue(value: Any?) {
        // Kind 0 expects a Boolean or null and any other kind a String or null; a value of another
        // type throws ClassCastException.
        when (kind) {
            0 -> {
                val t = target as  ResultConsumer
                val v = value as Boolean?
                t.invoke(Result.success(v))
            }
            else -> {
                val t = target as  ResultConsumer
                val v = value as String?
                t.invoke(Result.success(v))
            }
        }
    }
}
