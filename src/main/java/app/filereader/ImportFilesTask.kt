/*
 * Copies each given content URI into its own fresh cache subdirectory on a background thread, then
 * posts the collected file paths and an error flag to the main thread through ReceivedFilesTask.
 * Files are named from the provider's display name after ImportChecks.safeFileName. A failure on
 * one URI marks errored and removes that URI's directory but does not stop the others. Disposal of
 * the importer stops the loop and aborts a copy in progress.
 */
package app.filereader

import android.net.Uri
import android.provider.OpenableColumns
import app.billing.ReceivedFilesTask
import app.bridge.ImportChecks
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.util.UUID
import kotlin.jvm.internal.Ref

class ImportFilesTask(
    val erroredBefore: Boolean,
    val uris: List<Uri>,
    val importer: WhiteboardImportPlugin,
    val result: MethodChannel.Result,
    val notify: Boolean
) : Runnable {
    override fun run() {
            val paths = ArrayList<String>()
            val errored = Ref.BooleanRef()
            // Starts from erroredBefore so errors found while the URIs were queued are carried
            // into this batch's result.
            errored.element = erroredBefore
            for (uri in uris) {
                // Disposal stops further URIs, but the paths gathered so far are still posted.
                if (importer.disposed) {
                    break
                }
                var tempDirectory: File? = null
                try {
                    val contentResolver = importer.engine.applicationContext.getContentResolver()
                    // No cursor, no row or a null name all fall back to shared-file.
                    val rawFileName =
                        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                            ?.use { cursor ->
                                if (cursor.moveToFirst()) cursor.getString(0) else null
                            }
                            ?: "shared-file"
                    // A name that safeFileName rejects fails this URI through the catch below.
                    val fileName = ImportChecks.safeFileName(rawFileName) ?: throw IllegalArgumentException()
                    // A random directory per file keeps two files with the same display name from
                    // overwriting each other.
                    tempDirectory = File(
                        importer.engine.applicationContext.cacheDir,
                        "whiteboard-import-${UUID.randomUUID()}"
                    )
                    if (!tempDirectory.mkdirs()) {
                        throw IOException()
                    }
                    val target = File(tempDirectory, fileName)
                    var total = 0L
                    contentResolver.openInputStream(uri)?.use { source ->
                        FileOutputStream(target).use { output ->
                            val buffer = ByteArray(65536)
                            while (true) {
                                // Checked before every 64 KiB read so disposal or interruption,
                                // such as from the plugin's shutdownNow, aborts a long copy.
                                if (importer.disposed || Thread.currentThread().isInterrupted) {
                                    throw InterruptedIOException()
                                }
                                val count = source.read(buffer)
                                if (count < 0) {
                                    break
                                }
                                // total is counted before writing, so a file of 104857601 bytes
                                // fails before its last chunk is written.
                                total += count
                                // Files above 100 MiB are rejected.
                                if (total > 104857600L) {
                                    throw IOException()
                                }
                                output.write(buffer, 0, count)
                            }
                        }
                    } ?: throw IOException()
                    // A null input stream already threw above; an empty source is treated as a
                    // failure too.
                    if (total == 0L) {
                        throw IOException()
                    }
                    paths.add(target.path)
                } catch (_: Exception) {
                    errored.element = true
                    // Partial output goes with its directory; tempDirectory is still null if the
                    // failure came before it was created.
                    tempDirectory?.deleteRecursively()
                }
            }
            // Always posted once per run, even after an early stop, so the result gets a reply on
            // the main thread.
            importer.mainHandler.post(ReceivedFilesTask(importer, paths, result, notify, errored))
        }
}
