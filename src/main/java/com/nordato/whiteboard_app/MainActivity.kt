/*
 * Rewrites incoming intents before the base activity reads them. A shared-file intent that has a
 * data URI gets that URI moved into a single-item ClipData. A view intent with the connected-apps
 * callback scheme gets its URI moved into a string extra, and its data is cleared. onCreate and
 * onNewIntent apply the same two steps in the same order.
 */
package com.nordato.whiteboard_app

import android.content.ClipData
import android.content.Intent
import android.os.Bundle
import app.bridge.FileChooserHandler
import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // normalizeIntent runs first and clears the data of shared-file intents, so the callback
        // check below only sees intents it left with a data URI.
        var launchIntent = normalizeIntent(intent)
        // A connected-apps callback URI is handed on as an extra instead of as the intent data.
        if (launchIntent.action == Intent.ACTION_VIEW && launchIntent.data?.scheme == CONNECTED_APPS_CALLBACK_SCHEME) {
            val callbackUri = launchIntent.data.toString()
            val normalized = Intent(launchIntent)
            normalized.putExtra(CONNECTED_APPS_CALLBACK_EXTRA, callbackUri)
            // Clearing the data but passing the old type keeps the MIME type. The copied intent
            // keeps its action and the other extras.
            normalized.setDataAndType(null, launchIntent.type)
            launchIntent = normalized
        }
        // This must happen before super.onCreate so the base activity reads the rewritten intent
        // rather than the launch one.
        intent = launchIntent
        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        val normalized = normalizeIntent(intent)
        if (normalized.action == Intent.ACTION_VIEW && normalized.data?.scheme == CONNECTED_APPS_CALLBACK_SCHEME) {
            val callbackUri = normalized.data.toString()
            val rewritten = Intent(normalized)
            rewritten.putExtra(CONNECTED_APPS_CALLBACK_EXTRA, callbackUri)
            rewritten.setDataAndType(null, normalized.type)
            super.onNewIntent(rewritten)
            // Returning here keeps super.onNewIntent to exactly one call per delivery.
            return
        }
        super.onNewIntent(normalized)
    }

    companion object {
        /**
         * The check compares with ==, so it is exact and case-sensitive against Uri.getScheme.
         */
        private const val CONNECTED_APPS_CALLBACK_SCHEME = "twinlore-connect"
        private const val CONNECTED_APPS_CALLBACK_EXTRA = "whiteboard.connected-apps.callback"

        @JvmStatic
        fun normalizeIntent(intent: Intent): Intent {
            // The caller's intent comes back unchanged when nothing applies. Otherwise a modified
            // copy is returned, and the original is left alone.
            if (!FileChooserHandler.isSharedFileIntent(intent) || intent.data == null) return intent

            return Intent(intent).apply {
                // Put the opened URI into a single-item ClipData so that readers of
                // clipData see it as one stream.
                if (action == Intent.ACTION_VIEW || clipData == null) {
                    // ACTION_VIEW always replaces any existing ClipData. For other actions, an
                    // existing ClipData is kept and the data URI is simply dropped.
                    clipData = ClipData.newRawUri("Shared file", intent.data)
                }
                // The URI now lives in the ClipData; drop it from the data field.
                setDataAndType(null, intent.type)
            }
        }
    }
}
