package app.bridge

import android.content.Context
import android.content.Intent

/** Helpers for the intents and tokens that reach the app from outside. */
object FileChooserHandler {
    private val SHARE_ACTIONS = setOf(Intent.ACTION_VIEW, Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)
    private val FILE_SCHEMES = setOf("content", "file")

    /**
     * A VIEW, SEND or SEND_MULTIPLE intent that carries a file: its data URI, when it has one, is
     * a content or file URI. Deep links (other schemes) are not shared files.
     */
    @JvmStatic
    fun isSharedFileIntent(intent: Intent): Boolean =
        intent.action in SHARE_ACTIONS && (intent.data?.scheme ?: "content") in FILE_SCHEMES

    /** Keeps the FCM token where the push channel's state reads it. */
    @JvmStatic
    fun storeToken(context: Context, token: String) {
        context.getSharedPreferences("whiteboard.push.transport.v1", Context.MODE_PRIVATE)
            .edit().putString("fcm_token", token).apply()
    }
}
