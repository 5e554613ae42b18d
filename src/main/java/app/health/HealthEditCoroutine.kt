package app.health

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlin.coroutines.Continuation

/**
 * Edit block that stores [value] under [key]; a null value removes the key.
 */
class HealthEditCoroutine(
    private val key: Preferences.Key<*>,
    private val value: Long?,
    completion: Continuation<*>?,
    private val kind: Int
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        @Suppress("UNCHECKED_CAST")
        preferences[key as Preferences.Key<Long?>] = value
    }
}
