package tasks

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.os.Build
import android.provider.MediaStore
import app.bridge.TypefaceCompatBase
import app.filereader.ActionRunnable
import app.filereader.FilePreviewPlugin
import app.filereader.ImageFile
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 * Kind 2: the method handler of channel whiteboard/file_preview for one attachment (generation)
 * of [FilePreviewPlugin]; payload is the app's ContentResolver. `requestPermission` answers
 * "authorized" or "denied" (asking with code 7422 when needed); `savePhoto {bytes, fileName,
 * sha256}` (a PNG or JPEG that TypefaceCompatBase.toImageData accepts) writes the image into the
 * shared pictures on the plugin's executor and answers true or a photo_* error.
 * Kind 1 is the upload reschedule that the unreached uploader branch of ActionRunnable hands to
 * its guard; it holds its arguments only.
 */
class ChannelTask(
    val target: Any,
    val generation: Int,
    val kind: Int,
    val payload: Any
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val plugin = target as FilePreviewPlugin
        when (call.method) {
            "requestPermission" -> {
                val activity = plugin.activityBinding?.activity
                if (plugin.hasStoragePermission()) {
                    result.success("authorized")
                } else if (activity == null) {
                    result.error("photo_unavailable", null, null)
                } else if (plugin.pendingResult != null) {
                    result.error("photo_busy", null, null)
                } else {
                    plugin.pendingResult = result
                    activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 7422)
                }
            }
            "savePhoto" -> {
                val image = TypefaceCompatBase.toImageData(call.arguments)
                if (image == null) {
                    result.error("photo_save_failed", null, null)
                } else if (plugin.awaiting) {
                    result.error("photo_busy", null, null)
                } else {
                    plugin.awaiting = true
                    plugin.executor.execute {
                        val saved = Ref.BooleanRef()
                        val outcome =
                            if (!plugin.hasStoragePermission()) 1
                            else if (runCatching { saved.element = save(payload as ContentResolver, image) }.isSuccess) 0
                            else 2
                        plugin.mainHandler.post(ActionRunnable(plugin, saved, result, generation, outcome))
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    /** Inserts the image into MediaStore and writes it; false when the store gives no entry. */
    private fun save(resolver: ContentResolver, image: ImageFile): Boolean {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, image.fileName)
            put(MediaStore.Images.Media.MIME_TYPE, image.mimeType)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        try {
            resolver.openOutputStream(uri)!!.use { it.write(image.bytes) }
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        }
        return true
    }
}
