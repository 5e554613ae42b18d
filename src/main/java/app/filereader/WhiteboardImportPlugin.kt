/*
 * Flutter plugin that collects files shared or opened into the activity and announces them on the
 * whiteboard/file_import channel. Each new intent, including the one that launched the activity,
 * is checked with ImportChecks and marked consumed through an extra so it is processed once. Its
 * URIs are gathered from EXTRA_STREAM, data or clip data. Only content URIs are queued, in
 * insertion order without duplicates, up to 20, and anything rejected sets errored. The disposed
 * flag, engine and mainHandler are read by ImportFilesTask on the executor thread.
 */
package app.filereader

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import bridge.WebViewBridge as CallbackDispatcher
import app.bridge.ImportChecks
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.LinkedHashSet
import java.util.concurrent.Executors

class WhiteboardImportPlugin :
    FlutterPlugin,
    ActivityAware,
    PluginRegistry.NewIntentListener {
    lateinit var engine: FlutterPlugin.FlutterPluginBinding
    lateinit var channel: MethodChannel
    var activityBinding: ActivityPluginBinding? = null
    /**
     * Ordered set: a repeated URI is stored once and keeps its first position.
     */
    val pendingUris = LinkedHashSet<Uri>()
    /**
     * Records that some shared item was rejected; cleared when the activity fully detaches.
     */
    var errored = false

    /**
     * Read from the import thread, hence volatile; this class sets it and never clears it.
     */
    @Volatile
    var disposed = false
    val executor = Executors.newSingleThreadExecutor()
    val mainHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        engine = binding
        channel = MethodChannel(binding.binaryMessenger, "whiteboard/file_import")
        channel.setMethodCallHandler(CallbackDispatcher(this, 11))
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addOnNewIntentListener(this)
        // The intent that started the activity is processed as well as later ones.
        onNewIntent((binding.activity).intent)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeOnNewIntentListener(this)
        activityBinding = null
    }

    override fun onDetachedFromActivity() {
        onDetachedFromActivityForConfigChanges()
        pendingUris.clear()
        errored = false
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        disposed = true
        activityBinding?.removeOnNewIntentListener(this)
        activityBinding = null
        pendingUris.clear()
        // shutdownNow interrupts a running import, which ImportFilesTask checks between reads.
        executor.shutdownNow()
        channel.setMethodCallHandler(null)
    }

    override fun onNewIntent(intent: Intent): Boolean {
        if (!ImportChecks.isIntentAvailable(intent)) {
            return false
        }
        // An intent seen before, such as the same launch intent after a reattach, is accepted
        // without being queued again.
        if (intent.getBooleanExtra("whiteboard.import.consumed", false)) {
            return true
        }
        intent.putExtra("whiteboard.import.consumed", true)
        // runCatching turns a failure to read the extras into null.
        val stream = runCatching { intent.extras?.get(Intent.EXTRA_STREAM) }.getOrNull()

        // VIEW intents and intents without a stream take their URIs from data or clip data below
        // instead.
        val singleStream =
            intent.action == Intent.ACTION_VIEW || stream == null

        val sharedUris =
            if (singleStream) {
                null
            } else if (intent.action == Intent.ACTION_SEND && stream is Uri) {
                mutableListOf(stream)
            } else if (intent.action == Intent.ACTION_SEND_MULTIPLE && stream is List<*>) {
                // Non-Uri entries are dropped; three entries with one non-Uri leave two URIs and
                // set errored.
                val validUris = stream.filterIsInstance<Uri>()
                if (validUris.size != stream.size) {
                    errored = true
                }
                validUris
            } else {
                // A stream with an unexpected action or type is treated as an error.
                errored = true
                null
            }

        val incomingUris =
            if (intent.action == Intent.ACTION_VIEW) {
                val viewUri =
                    intent.data
                        ?: intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
                viewUri?.let { listOf(it) }.orEmpty()
            } else {
                // If the stream gave nothing, every non-null clip data URI is used instead.
                sharedUris?.toList().orEmpty().ifEmpty {
                    intent.clipData?.let { clip ->
                        MutableList(clip.itemCount) { index -> clip.getItemAt(index).uri }
                            .filterNotNull()
                    }.orEmpty()
                }
            }

        if (incomingUris.isEmpty()) {
            errored = true
        }
        val queue = pendingUris
        for (uri in incomingUris) {
            // Only content scheme URIs are accepted; file and any other scheme set errored.
            if (uri.scheme != "content") {
                errored = true
                continue
            }
            // At most 20 pending items are queued.
            if (!queue.contains(uri) && queue.size >= 20) {
                errored = true
                continue
            }
            queue.add(uri)
        }
        // Dart is told available even when nothing new was queued, such as when only errors
        // occurred.
        channel.invokeMethod("available", null, null)
        return true
    }
}
