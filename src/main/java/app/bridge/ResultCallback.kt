package app.bridge

import app.platform.PlatformUtils
import io.flutter.plugin.common.BasicMessageChannel

/**
 * Answers one pigeon message on its reply: a value goes first in the reply list, an error goes as
 * [message, class name, details]. kind tells which message is answered; all kinds reply alike.
 */
class ResultCallback(
    @JvmField val wrapped: ArrayList<Any?>,
    @JvmField val reply: BasicMessageChannel.Reply<Any?>,
    @JvmField val kind: Int
) : CompletionCallback {
    override fun success(value: Any?) {
        wrapped.add(0, value)
        reply.reply(wrapped)
    }

    /** The reply of a message that returns nothing. */
    fun complete() = success(null)

    override fun error(error: Throwable?) {
        reply.reply(PlatformUtils.describeThrowable(error!!))
    }
}
