/*
 * Packs several unrelated suspend blocks into one callable, with kind choosing the branch and
 * first, second and third holding its inputs. HealthStore uses kind 0 to read one preference with
 * a fallback. Other branches edit a key, pump a ChannelFlow through a producer channel, answer a
 * device-data request from a bundled catalog, build a read-then-updates flow, queue a transform on
 * an actor channel, or register a listener. The receiver's expected type depends on the branch, so
 * each block must run with the matching receiver.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)

package app.health

import android.app.Activity
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import app.billing.DeviceDataPlugin
import app.billing.DeviceDataPlugin.PendingRequest as PendingResult
import app.media.MediaHelper
import db.ResultCallback
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.ProducerCoroutine
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.withContext
import org.json.JSONObject
import w0.c0_2
import w0.m0_2
import w0.n0_2
import w0.n_2
import w0.o0_2
import w0.o_2
import w0.p_2
import w0.v0_2
import w0.w0_2
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation

/**
 * Suspend block shared by several coroutines; [kind] selects which one runs.
 */
class HealthSyncCoroutine private constructor(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?
) : suspend (Any?) -> Any? {

    /**
     * Every secondary constructor drops completion; this one fixes kind 5, with the store in first
     * and the transform in second.
     */
    constructor(store: c0_2, transform: suspend (Any?) -> Any?, completion: Continuation<*>?) :
        this(5, store, transform, null)

    constructor(first: Any?, second: Any?, completion: Continuation<*>?, kind: Int) :
        this(kind, first, second, null)

    constructor(store: c0_2, completion: Continuation<*>?) :
        this(4, null, store, null)

    /**
     * HealthStore.readValue lands here with kind 0: first is the store, second is the key and
     * third is the default.
     */
    constructor(first: Any?, second: Any?, third: Any?, completion: Continuation<*>?, kind: Int) :
        this(kind, first, second, third)

    override suspend fun invoke(receiver: Any?): Any? {
        return when (kind) {
            0 -> {
                // Reads a stored value, falling back to the given default.
                val store = first as HealthStore
                // firstOrNull takes only the current snapshot and yields null if the flow ends
                // without emitting. Either that or an absent key falls back to third, so a missing
                // key with default 5L returns 5L.
                val preferences = store.dataStore.data.firstOrNull()
                preferences?.get(second as Preferences.Key<Any>) ?: third
            }

            1 -> {
                val store = first as HealthStore
                store.dataStore.edit(HealthEditCoroutine(second as Preferences.Key<*>, third as Long?, null, 0))
            }

            2 -> {
                val scope = receiver as CoroutineScope
                val collector = first as FlowCollector<Any?>
                val flow = second as ChannelFlow<Any?>
                // An optional capacity (-3) is produced with the buffered default (-2).
                val capacity = if (flow.capacity == Channel.OPTIONAL_CHANNEL) Channel.BUFFERED else flow.capacity
                val block = HealthTaskCoroutine(flow, null, 1)
                val channel = Channel<Any?>(capacity, flow.onBufferOverflow)
                // The producer runs in the caller's scope context merged with the flow's own
                // context, and ATOMIC start lets it begin even if the scope is cancelled before
                // dispatch.
                val producer = ProducerCoroutine(scope.newCoroutineContext(flow.context), channel)
                producer.start(CoroutineStart.ATOMIC, producer, block)
                collector.emitAll(producer)
                Unit
            }

            3 -> {
                val plugin = first as DeviceDataPlugin
                val request = second as LinkedHashMap<String, Any?>
                val response: Map<*, *>? = try {
                    // The catalog is reread from the app's assets on every request; its
                    // healthTypes array becomes a list of maps that is passed along with the
                    // request.
                    val text = plugin.context.assets.open("AndroidDeviceCatalog.json")
                        .bufferedReader()
                        .use { it.readText() }
                    val healthTypes = JSONObject(text).getJSONArray("healthTypes")
                    val types = (0 until healthTypes.length()).map { index ->
                        MediaHelper.jsonObjectToMap(healthTypes.getJSONObject(index))
                    }
                    plugin.permissions.handleRequest(request, ArrayList(types))
                } catch (e: CancellationException) {
                    return Unit
                } catch (e: SecurityException) {
                    MediaHelper.buildStatusMap(request, "permission_required")
                } catch (e: IllegalArgumentException) {
                    MediaHelper.buildStatusMap(request, "failed", reason = "invalid_health_query")
                } catch (e: Exception) {
                    MediaHelper.buildStatusMap(request, "failed", reason = "health_connect_read_failed")
                }
                plugin.finishRequest(third as PendingResult, response as Map<String, Any?>)
                Unit
            }

            4 -> {
                val collector = receiver as FlowCollector<Any?>
                val store = second as c0_2
                // The first state is computed in the context returned by store.c.b(). A d_2 has
                // its b emitted, an o0_2 rethrows its b, and an m0_2 ends this flow without
                // emitting anything.
                val state = withContext(store.c.b(), n_2(store, null, 2)) as v0_2
                when (state) {
                    is w0.d_2 -> collector.emit(state.b)
                    is w0_2 -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    is o0_2 -> throw state.b
                    is m0_2 -> return Unit
                }
                val states = store.h.b as hd.s_2
                val updates = hd.i_2(
                    a7.j_2(
                        ha.a_2(
                            2,
                            ha.a_2(3, ha.a_2(1, n_2(store, null, 0), states), o_2(2, null)),
                            HealthFlowCoroutine(state, null, 1)
                        ),
                        24
                    ),
                    p_2(store, null)
                )
                // Only after that first emission are later values from the composed updates flow
                // forwarded.
                collector.emitAll(updates)
                Unit
            }

            5 -> {
                val scope = receiver as CoroutineScope
                val store = first as c0_2
                val ack = CompletableDeferred<Any?>()
                val message = n0_2(second as suspend (Any?) -> Any?, ack, store.h.e(), scope.coroutineContext)
                val actor = store.l
                // trySend never suspends. A closed channel rethrows its close cause or a
                // ClosedSendChannelException, and any other failure trips check with an
                // IllegalStateException.
                val result = (actor.d as Channel<Any?>).trySend(message)
                if (result.isClosed) {
                    throw result.exceptionOrNull() ?: ClosedSendChannelException("Channel was closed normally")
                }
                check(result.isSuccess)
                // The first pending message starts the consumer.
                if ((actor.c as AtomicInteger).getAndIncrement() == 0) {
                    (actor.a as CoroutineScope).launch(block = HealthTaskCoroutine(actor, null, 7))
                }
                // The caller suspends until the ack deferred carried in the message completes,
                // then returns its value or rethrows its failure.
                ack.await()
            }

            else -> {
                // Any kind other than 0 to 5 ends up here; the listener is registered with the
                // activity held in second.
                val producer = receiver as ProducerScope<Any?>
                val tracker = first as z5.b_2
                val listener = ResultCallback(producer, 1)
                (tracker.b as a6.a_2).b(second as Activity, l5.b_2(0), listener)
                // awaitClose keeps the producer open until its channel closes or the scope is
                // cancelled, then runs the given block.
                producer.awaitClose(y0.a_2(2, tracker, listener))
                Unit
            }
        }
    }
}
