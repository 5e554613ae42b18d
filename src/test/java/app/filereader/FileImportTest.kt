package app.filereader

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.nordato.whiteboard_app.MainActivity
import io.flutter.plugin.common.MethodCall
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

@RunWith(RobolectricTestRunner::class)
class FileImportTest {
    private val channel = "whiteboard/file_import"

    private fun launch(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Makes uri readable through the app's resolver under a display name. */
    private fun share(activity: MainActivity, uri: Uri, name: String, bytes: ByteArray) {
        val resolver = shadowOf(activity.contentResolver)
        resolver.setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME))
            setResults(arrayOf(arrayOf<Any>(name)))
        })
        resolver.registerInputStream(uri, bytes.inputStream())
    }

    @Suppress("UNCHECKED_CAST")
    private fun drain(activity: MainActivity, accepted: Boolean): Map<String, Any?> {
        val reply = Reply()
        activity.flutterEngine.dartExecutor.invokeMethod(channel, "drain", mapOf("accepted" to accepted), reply)
        val plugin = activity.flutterEngine.plugins.get(WhiteboardImportPlugin::class.java) as WhiteboardImportPlugin
        plugin.executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
        return reply.value as Map<String, Any?>
    }

    @Test
    fun sharedFileIsAnnouncedAndDrainedIntoTheCache() {
        // A file that a provider serves through openFile: Robolectric's media provider.
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val uri = resolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "board.pdf")
            put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
        })!!
        resolver.openOutputStream(uri)!!.use { it.write("%PDF-1.4".toByteArray()) }
        val activity = launch(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")).get()
        val available = activity.flutterEngine.dartExecutor.calls.single { it.channel == channel }
        assertEquals("available", (available.message as MethodCall).method)

        val drained = drain(activity, true)
        val path = (drained["paths"] as List<*>).single() as String
        assertEquals(true, drained["received"])
        assertEquals(false, drained["failed"])
        assertEquals("board.pdf", File(path).name)
        assertTrue(File(path).parentFile!!.name.startsWith("whiteboard-import-"))
        assertEquals("%PDF-1.4", File(path).readText())
    }

    @Test
    fun onlyTwentyContentUrisQueueAndBadCopiesFail() {
        val uris = (1..21).map { Uri.parse("content://files/$it") }
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(listOf(Uri.parse("file:///sdcard/x.png")) + uris))
        val activity = launch(intent).get()
        uris.forEachIndexed { i, uri -> share(activity, uri, "f$i.txt", "x".toByteArray()) }
        // Among the twenty queued: an empty stream and a name that is no file name fail alone.
        share(activity, uris[0], "empty.txt", ByteArray(0))
        share(activity, uris[1], "..", "x".toByteArray())

        val drained = drain(activity, true)
        val paths = drained["paths"] as List<*>
        assertEquals(18, paths.size)
        assertEquals(true, drained["failed"])
        assertEquals(18, activity.cacheDir.listFiles()!!.count { it.name.startsWith("whiteboard-import-") })
        // Drained once: the queue is empty afterwards.
        assertEquals(mapOf("received" to false, "paths" to emptyList<String>()), drain(activity, false))
    }

    @Test
    fun declinedDrainCopiesNothingAndADisposedImportDropsItsCopies() {
        val uri = Uri.parse("content://files/a.txt")
        val send = { Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri) }
        val activity = launch(send()).get()
        share(activity, uri, "a.txt", "a".toByteArray())
        assertEquals(mapOf("received" to true, "paths" to emptyList<String>()), drain(activity, false))
        assertFalse(activity.cacheDir.listFiles()!!.any { it.name.startsWith("whiteboard-import-") })

        val controller = launch(send())
        val second = controller.get()
        share(second, uri, "a.txt", "a".toByteArray())
        val reply = Reply()
        second.flutterEngine.dartExecutor.invokeMethod(channel, "drain", mapOf("accepted" to true), reply)
        (second.flutterEngine.plugins.get(WhiteboardImportPlugin::class.java) as WhiteboardImportPlugin).executor.submit {}.get()
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(reply.done)
        assertEquals(null, reply.value)
        assertFalse(second.cacheDir.listFiles()!!.any { it.name.startsWith("whiteboard-import-") })
    }
}
