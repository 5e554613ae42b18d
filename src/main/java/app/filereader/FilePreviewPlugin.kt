/*
 * Flutter plugin that serves the whiteboard/file_preview method channel, registers the file reader
 * platform view and reports photo-save and storage-permission outcomes back to Dart. Each engine
 * attach bumps generation and hands that value to the channel handler. finishSave later compares
 * it with the current generation and the disposed flag, so results from an older attachment are
 * dropped without a reply. Activity attach and detach add and remove the permission listener, and
 * a full activity detach fails any pending permission request. Engine detach marks the plugin
 * disposed, advances generation and shuts the executor down.
 */
package app.filereader

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import kotlin.jvm.internal.Ref
import tasks.ChannelTask
import java.util.concurrent.Executors

class FilePreviewPlugin :
    FlutterPlugin,
    ActivityAware,
    PluginRegistry.RequestPermissionsResultListener {
    lateinit var context: Context
    lateinit var channel: MethodChannel
    var activityBinding: ActivityPluginBinding? = null
    /**
     * Result of an outstanding permission request; it is cleared before being answered so it gets
     * at most one reply.
     */
    var pendingResult: MethodChannel.Result? = null
    val mainHandler = Handler(Looper.getMainLooper())
    val lock = Object()

    // Stays true until the plugin is attached to an engine.
    @Volatile
    var disposed = true

    /**
     * Advanced on every engine attach and detach, so work tagged with an older value is ignored by
     * finishSave.
     */
    @Volatile
    var generation = 0
    /**
     * Reset on engine attach and by finishSave when a save for the current generation completes.
     */
    var awaiting = false
    var executor = Executors.newSingleThreadExecutor()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        disposed = false
        // Ties the handler below to this attachment; from 0, a first attach gives 1, a detach 2
        // and a reattach 3.
        val generation = ++this.generation
        awaiting = false
        // A previous engine detach shut the executor down, so a reattached engine needs a fresh
        // one.
        if (executor.isShutdown) {
            executor = Executors.newSingleThreadExecutor()
        }
        val resolver = binding.applicationContext.contentResolver
        channel = MethodChannel(binding.binaryMessenger, "whiteboard/file_preview")
        binding.platformViewRegistry.registerViewFactory(FileReaderViewFactory.VIEW_TYPE, FileReaderViewFactory(binding))
        channel.setMethodCallHandler(
            ChannelTask(this, generation, 2, resolver)
        )
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activityBinding = null
    }

    override fun onDetachedFromActivity() {
        onDetachedFromActivityForConfigChanges()
        val pending = pendingResult
        pendingResult = null
        // A Dart caller still waiting on a permission answer gets an error instead of waiting
        // forever once the activity is gone.
        pending?.error("photo_unavailable", null, null)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Setting disposed and bumping generation together makes finishSave ignore any save still
        // running for this attachment.
        synchronized(lock) {
            disposed = true
            generation += 1
        }
        onDetachedFromActivity()
        channel.setMethodCallHandler(null)
        executor.shutdown()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {

        // Only request code 7422 belongs to this plugin; returning false lets other listeners
        // handle other codes.
        if (requestCode != 7422) {
            return false
        }

        val pending = pendingResult
        pendingResult = null
        // The reply comes from re-checking hasStoragePermission, not from grantResults.
        pending?.success(
            if (hasStoragePermission()) {
                "authorized"
            } else {
                "denied"
            }
        )
        return true
    }

    fun hasStoragePermission(): Boolean {
        // From Android 10 (API 29) on, write permission counts as granted without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true
        }
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
    }

    companion object {
        @JvmStatic
        fun finishSave(
            plugin: FilePreviewPlugin,
            code: String?,
            saved: Ref.BooleanRef,
            result: MethodChannel.Result,
            gen: Int
        ) {
            // When the plugin is disposed or gen no longer matches, no reply is sent at all.
            if (!plugin.disposed && plugin.generation == gen) {
                plugin.awaiting = false
                // Success needs both a null code and saved.element true; a null code with saved
                // false still reports photo_save_failed.
                if (code == null && saved.element) {
                    result.success(true)
                } else {
                    result.error(
                        code
                            ?: "photo_save_failed",
                        null,
                        null
                    )
                }
            }
        }
    }
}
