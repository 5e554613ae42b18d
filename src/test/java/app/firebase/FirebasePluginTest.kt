package app.firebase

import android.os.Looper
import com.google.firebase.FirebaseApp
import com.nordato.whiteboard_app.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BasicMessageChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebasePluginTest {
    private val core = "dev.flutter.pigeon.firebase_core_platform_interface.FirebaseCoreHostApi."
    private val app = "dev.flutter.pigeon.firebase_core_platform_interface.FirebaseAppHostApi."
    private val dart: DartExecutor = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor

    /** Sends a message as Dart does and waits for the reply, which comes from a worker thread. */
    private fun send(channel: String, message: Any?): List<*> {
        var answer: Any? = null
        dart.sendMessage(channel, message, BasicMessageChannel.Reply<Any?> { answer = it })
        val deadline = System.currentTimeMillis() + 5_000
        while (answer == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return answer as List<*>
    }

    @Test
    fun initialiseListSetAndDeleteAnApp() {
        val options = FirebaseOptionsData().apply {
            apiKey = "key"
            appId = "1:2:android:3"
            messagingSenderId = "2"
            projectId = "board"
        }
        val created = send(core + "initializeApp", arrayListOf("board", options))[0] as FirebaseAppInstance
        assertEquals("board", created.name)
        assertEquals(options, created.options)
        val apps = send(core + "initializeCore", null)[0] as List<*>
        // The default app comes from firebase-common's provider at start.
        assertEquals(setOf("[DEFAULT]", "board"), apps.map { (it as FirebaseAppInstance).name }.toSet())

        assertEquals(listOf(null), send(app + "setAutomaticDataCollectionEnabled", arrayListOf("board", false)))
        assertFalse(FirebaseApp.getInstance("board").isDataCollectionDefaultEnabled)
        assertEquals(listOf(null), send(app + "setAutomaticResourceManagementEnabled", arrayListOf("board", true)))
        assertEquals(listOf(null), send(app + "delete", arrayListOf("board")))
        assertTrue(FirebaseApp.getApps(RuntimeEnvironment.getApplication()).none { it.name == "board" })
    }

    @Test
    fun optionsComeFromResourcesAndFailuresReplyAsErrors() {
        val options = send(core + "optionsFromResource", null)[0] as FirebaseOptionsData
        assertEquals(
            listOf("AIzaPlaceholderKeyNoProject000000000000", "1:1000000000:android:0000000000000000", "1000000000", "placeholder-project"),
            listOf(options.apiKey, options.appId, options.messagingSenderId, options.projectId),
        )
        // An unknown app fails the task: the reply is the error triple, not a value.
        assertEquals(3, send(app + "delete", arrayListOf("missing")).size)
    }
}
