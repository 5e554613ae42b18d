/*
 * Writes each value it receives into the shared LongRef, so whoever holds the same ref sees it;
 * every kind performs the same write.
 */
package app.calendar

import kotlin.jvm.internal.Ref

class TimestampSetter(
    val target: Ref.LongRef,
    val kind: Int,
) : (Long) -> Unit {

    override fun invoke(value: Long) {
        when (kind) {
            0 -> target.element = value
            else -> target.element = value
        }
    }
}
