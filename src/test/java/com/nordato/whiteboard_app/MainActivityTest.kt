/*
 * Launches MainActivity under Robolectric with different incoming intents and checks how it
 * rewrites them before Flutter sees them. A viewed file loses its data and comes back as a
 * one-item clip with the same URI and type. Send and plain launches pass through as the very same
 * Intent object. A connected-apps callback URI moves from the data into a string extra, both at
 * launch and when the running activity gets a new intent; plugin new-intent listeners see the
 * rewritten form.
 */
package com.nordato.whiteboard_app

import android.content.Intent
import android.net.Uri
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup takes the activity through creation and resume, so the engine and its plugins are
     * attached before any check runs.
     */
    private fun launch(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test
    fun sharedFileViewBecomesSingleItemClipData() {
        val uri = Uri.parse("content://files/board.pdf")
        // The activity's intent read after launch is the rewritten one.
        val intent = launch(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")).get().intent
        assertNull(intent.data)
        assertEquals("application/pdf", intent.type)
        assertEquals(1, intent.clipData!!.itemCount)
        assertEquals(uri, intent.clipData!!.getItemAt(0).uri)
    }

    @Test
    fun sendWithStreamAndPlainLaunchStayAsTheyCame() {
        val send = Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://files/a.png"))
        // assertSame checks identity, so these intents must not be copied or replaced.
        assertSame(send, launch(send).get().intent)
        val main = Intent(Intent.ACTION_MAIN)
        assertSame(main, launch(main).get().intent)
    }

    @Test
    fun connectedAppsCallbackBecomesExtraAtLaunchAndOnNewIntent() {
        val callback = "twinlore-connect://authorized?state=1"
        val launched = launch(Intent(Intent.ACTION_VIEW, Uri.parse(callback))).get().intent
        assertNull(launched.data)
        assertEquals(callback, launched.getStringExtra("whiteboard.connected-apps.callback"))

        val controller = launch(Intent(Intent.ACTION_MAIN))
        val received = ArrayList<Intent>()
        // Adding an ActivityAware plugin to an engine that is already bound to an activity
        // attaches it at once, so the listener is registered before the new intent arrives.
        controller.get().flutterEngine.plugins.add(object : FlutterPlugin, ActivityAware {
            override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
            override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
            override fun onAttachedToActivity(binding: ActivityPluginBinding) {
                // Returning true marks the intent as handled, and each intent received is kept for
                // the checks.
                binding.addOnNewIntentListener { received.add(it); true }
            }
            override fun onDetachedFromActivityForConfigChanges() {}
            override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}
            override fun onDetachedFromActivity() {}
        })
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(callback)))
        // Exactly one delivery arrives, and it already carries the extra instead of data.
        assertEquals(1, received.size)
        assertNull(received[0].data)
        assertEquals(callback, received[0].getStringExtra("whiteboard.connected-apps.callback"))
    }
}
