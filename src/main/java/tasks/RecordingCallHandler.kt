package tasks

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import recording.AacEncoderPlugin
import recording.EncodeParams

/**
 * The method handler of channel whiteboard/recording-file (kind 3) for one attachment
 * (generation) of [AacEncoderPlugin]; payload is the recordings folder. `encode {source, output}`
 * turns a WAV file of that folder (44-byte header, PCM 16-bit mono 16 kHz) into AAC in MP4 beside
 * it on the plugin's executor, one at a time, and answers null or an error.
 */
class RecordingCallHandler(
    val target: Any,
    val generation: Int,
    val kind: Int,
    val payload: Any
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val plugin = target as AacEncoderPlugin
        if (call.method != "encode") {
            result.notImplemented()
            return
        }
        val source = call.argument<String>("source")?.let { inRecordings(it) }
        val output = call.argument<String>("output")?.let { inRecordings(it) }
        val dataSize = source?.let { wavDataSize(it) }
        if (source == null || output == null || output == source || dataSize == null) {
            result.error("recording_encode_failed", null, null)
        } else if (plugin.encoding) {
            result.error("recording_busy", null, null)
        } else {
            plugin.encoding = true
            plugin.executor.execute {
                val encoded = runCatching {
                    AacEncoderPlugin.encodeAudio(EncodeParams(source, output, dataSize)) {
                        plugin.generation == generation && !Thread.currentThread().isInterrupted
                    }
                }.isSuccess
                // A failed encode leaves no partial output behind.
                if (!encoded) output.delete()
                plugin.mainHandler.post { AacEncoderPlugin.reportResult(plugin, generation, encoded, result) }
            }
        }
    }

    /** The file that path names, when it lies directly in the recordings folder. */
    private fun inRecordings(path: String): File? =
        runCatching { File(path).canonicalFile }.getOrNull()
            ?.takeIf { it.parentFile == (payload as File).canonicalFile }

    /** The data size of a WAV file in the one format the encoder takes, else null. */
    private fun wavDataSize(file: File): Long? = runCatching {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        RandomAccessFile(file, "r").use { it.readFully(header.array()) }
        fun tag(at: Int) = String(header.array(), at, 4, Charsets.US_ASCII)
        val dataSize = header.getInt(40).toLong() and 0xffffffffL
        dataSize.takeIf {
            tag(0) == "RIFF" && tag(8) == "WAVE" && tag(12) == "fmt " && header.getInt(16) == 16 &&
                header.getShort(20).toInt() == 1 && header.getShort(22).toInt() == 1 &&
                header.getInt(24) == 16_000 && header.getShort(34).toInt() == 16 && tag(36) == "data" &&
                file.length() == 44 + it
        }
    }.getOrNull()
}
