/*
 * Returns the current value of the shared LongRef each time it is called, and every kind reads it
 * the same way.
 */
package app.calendar

import kotlin.jvm.internal.Ref

class TimestampGetter(
    val source: Ref.LongRef,
    val kind: Int,
) : () -> Long {

    override fun invoke(): Long = when (kind) {
        0 -> source.element
        else -> source.element
    }
}
