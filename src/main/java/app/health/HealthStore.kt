/*
 * Gives blocking access to a Preferences DataStore created under storeName. editSync and readValue
 * each wrap their work in a suspend block and run it with runBlocking, so the calling thread waits
 * until the store has been edited or read. The corruption handler and the migration list both come
 * from HealthStoreFactory.
 */
package app.health

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.runBlocking

class HealthStore(context: Context, val storeName: String) {
    val threadState = ThreadLocal<Any?>()

    private val Context.dataStore by preferencesDataStore(
        storeName,
        ReplaceFileCorruptionHandler(HealthStoreFactory(this, 0)),
        HealthStoreFactory(this, 1)
    )

    /**
     * Resolved once per instance through the delegate above, so every call on this object shares
     * one DataStore.
     */
    val dataStore: DataStore<Preferences> = context.dataStore

    fun editSync(task: (MutablePreferences) -> Unit) {
        runBlocking(block = HealthTaskCoroutine(this, task, null, 0))
    }

    fun readValue(key: Preferences.Key<*>, default: Long?): Any? {
        // Blocks the caller. Returns default when the key is absent or no data is available.
        return runBlocking(block = HealthSyncCoroutine(this, key, default, null, 0))
    }
}
