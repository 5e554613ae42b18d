/*
 * One callable object plays two roles, chosen by kind: an item filter that returns a
 * Boolean, or a scope-completion handler. The completion handler records any failure in the
 * store's cache, closes the store's connection and returns Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.device.sources

import w0.c0_2 as DataStoreContext
import w0.m0_2 as DataStoreEmpty
import androidx.health.connect.client.impl.converters.datatype.RECORDS_CLASS_NAME_MAP as typeNames
import model.CoordinateSystem
import kotlin.reflect.KClass

// Kinds 0 and 1 match an item against the type name registered for the captured class;
// any other kind handles the completion of a data store's scope.
class SourceCallback(val captured: Any?, val kind: Int) : (Any?) -> Any {
    override fun invoke(data: Any?): Any {
        when (kind) {
            0, 1 -> {
                val item = data as CoordinateSystem
                // An excluded item is rejected before the names are compared;
                // a class with no registered type name throws at the !! here.
                return !item.excluded && item.typeName == typeNames[captured as KClass<*>]!!
            }
            else -> {
                val error = data as Throwable?
                val store = captured as DataStoreContext
                // A null error means the scope ended without a failure, so the cache is left
                // unchanged.
                if (error != null) {
                    store.cache.tryUpdate(DataStoreEmpty(error))
                }
                // only close a connection that was actually opened
                if (store.connection.isInitialized()) {
                    store.connection.value.close()
                }
                return Unit
            }
        }
    }
}
