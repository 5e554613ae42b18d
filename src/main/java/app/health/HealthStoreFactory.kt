package app.health

import androidx.datastore.preferences.core.emptyPreferences

/**
 * Factories handed to the store's DataStore: kind 0 replaces a corrupt file with empty
 * preferences, kind 1 gives the store's migrations, of which it has none.
 */
class HealthStoreFactory<R>(private val store: HealthStore, private val kind: Int) : (Any?) -> R {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): R = (if (kind == 0) emptyPreferences() else emptyList<Any>()) as R
}
