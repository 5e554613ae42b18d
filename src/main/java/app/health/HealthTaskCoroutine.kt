@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalCoroutinesApi::class)

package app.health

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.internal.ChannelFlow
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import w0.c0_2

/**
 * Suspend block shared by HealthStore and HealthSyncCoroutine; [kind] selects which one runs: 0
 * edits the store with the given task, 1 produces a channel flow into its producer, 7 drains the
 * store writer's queue while messages are pending.
 */
class HealthTaskCoroutine private constructor(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?
) : suspend (Any?) -> Unit {

    constructor(first: Any?, second: Any?, completion: Continuation<*>?, kind: Int) : this(kind, first, second)

    constructor(first: Any?, completion: Continuation<*>?, kind: Int) : this(kind, first, null)

    override suspend fun invoke(receiver: Any?) {
        when (kind) {
            0 -> {
                val task = second as (MutablePreferences) -> Unit
                (first as HealthStore).dataStore.edit { task(it) }
            }
            1 -> {
                val produce: suspend (ProducerScope<Any?>) -> Unit = (first as ChannelFlow<Any?>).collectToFun
                produce(receiver as ProducerScope<Any?>)
            }
            else -> {
                val actor = first as c0_2.Actor
                do {
                    actor.b((actor.d as Channel<Any?>).receive())
                } while ((actor.c as AtomicInteger).decrementAndGet() != 0)
            }
        }
    }
}
