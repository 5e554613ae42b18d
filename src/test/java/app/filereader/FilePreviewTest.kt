package app.filereader

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import com.nordato.whiteboard_app.MainActivity
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilePreviewTest {
    private val channel = "whiteboard/file_preview"
    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 1, 2)

    private fun photo(bytes: ByteArray, name: String = "board.png") = mapOf("bytes" to bytes, "fileName" to name,
        "sha256" to MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })

    private fun call(activity: MainActivity, method: String, args: Any? = null) =
        Reply().also { activity.flutterEngine.dartExecutor.invokeMethod(channel, method, args, it) }

    private fun plugin(activity: MainActivity) =
        activity.flutterEngine.plugins.get(FilePreviewPlugin::class.java) as FilePreviewPlugin

    private fun settle(activity: MainActivity) {
        plugin(activity).executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun photoIsSavedIntoThePictures() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("authorized", call(activity, "requestPermission").value)
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(Uri.parse("content://media/external/images/media/1"), written)

        val saved = call(activity, "savePhoto", photo(png))
        settle(activity)
        assertEquals(true, saved.value)
        assertEquals(png.toList(), written.toByteArray().toList())
        val insert = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("board.png", insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("image/png", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
    }

    @Test
    fun oneSaveAtATimeAndNoReplyAfterDetach() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals("photo_save_failed", call(activity, "savePhoto", photo(png, "board.jpg")).error)
        val first = call(activity, "savePhoto", photo(png))
        assertEquals("photo_busy", call(activity, "savePhoto", photo(png)).error)
        plugin(activity).executor.submit {}.get()
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(first.done)
    }

    @Test
    fun storagePermissionCodeIsAnsweredFromTheCurrentStateOrEndsWithTheActivity() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val pending = Reply().also { plugin(activity).pendingResult = it }
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(pending.done)
        // From Android Q this permission is not needed, whatever the grant results say.
        activity.onRequestPermissionsResult(7422, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("authorized", pending.value)

        val unanswered = Reply().also { plugin(activity).pendingResult = it }
        controller.destroy()
        assertEquals("photo_unavailable", unanswered.error)
    }
}
