/*
 * Decides whether a named SharedPreferences file still holds data to migrate, asking the caller's
 * predicate first. The file is opened lazily on first check, and the key set is copied once, with
 * the all-keys marker turned into null so any stored entry counts.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package datastore

import android.content.Context
import androidx.datastore.migrations.MIGRATE_ALL_KEYS
import androidx.datastore.migrations.SharedPreferencesView
import java.util.LinkedHashSet

class PrefsDataStore(
    context: Context,
    name: String,
    keys: Set<String>,
    private val shouldRunMigration: suspend (Any?) -> Boolean,
    private val migrate: suspend (SharedPreferencesView, Any?) -> Any?,
) {
    private val context = context
    private val name = name
    private val sharedPreferences by lazy { context.getSharedPreferences(name, Context.MODE_PRIVATE) }

    // The shared "all keys" marker means no key filter.
    private val keys: Set<String>? = if (keys === MIGRATE_ALL_KEYS) null else LinkedHashSet(keys)

    /**
     * Returns false without opening the file when the predicate declines; otherwise, with keys {a,
     * b} and only b stored, any() finds b and returns true.
     */
    suspend fun hasData(currentData: Any?): Boolean {
        if (!shouldRunMigration.invoke(currentData)) {
            return false
        }
        val keys = keys
        val entries = sharedPreferences
        if (keys == null) {
            return entries.getAll().isNotEmpty()
        } else {
            return keys.any { entries.contains(it) }
        }
    }
}
