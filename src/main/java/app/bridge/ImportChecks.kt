package app.bridge

import android.content.Intent

/** Checks for what the file import plugin takes from outside: share intents and display names. */
object ImportChecks {
    private val IMPORT_ACTIONS = setOf(Intent.ACTION_VIEW, Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)

    /**
     * Whether the intent is one the import plugin reads files from: SEND or SEND_MULTIPLE, or a
     * VIEW that shows something (a bare VIEW, such as a connected-apps callback that MainActivity
     * moved into an extra, has nothing to import).
     */
    @JvmStatic
    fun isIntentAvailable(intent: Intent): Boolean =
        intent.action in IMPORT_ACTIONS && (intent.action != Intent.ACTION_VIEW || intent.data != null || intent.clipData != null)

    /**
     * The display name as one file name: folders and control characters dropped; null when nothing
     * usable is left (empty, "." or "..", or longer than the 255 bytes a file name may hold).
     */
    @JvmStatic
    fun safeFileName(name: String): String? {
        val base = name.substringAfterLast('/').substringAfterLast('\\').filterNot { it.isISOControl() }.trim()
        return base.takeIf { it.isNotEmpty() && it != "." && it != ".." && it.toByteArray().size <= 255 }
    }
}
