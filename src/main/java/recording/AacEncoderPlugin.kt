/*
 * Converts a WAV file into a mono AAC track in an MPEG-4 file and reports the outcome over a
 * Flutter method channel. Each attach or detach increments a generation counter, and reportResult
 * answers only calls whose generation still matches. Attach also installs a RecordingCallHandler,
 * and detach removes it and shuts the single-thread executor down. encodeAudio drives a MediaCodec
 * encoder and a MediaMuxer in one loop, feeding PCM in and draining encoded samples out until end
 * of stream.
 */
package recording

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import tasks.RecordingCallHandler

class AacEncoderPlugin : FlutterPlugin {
    lateinit var channel: MethodChannel
    var executor: ExecutorService = Executors.newSingleThreadExecutor()
    var encoding = false

    /**
     * Incremented on every attach and detach. It is volatile so the comparison in reportResult
     * sees increments made on other threads.
     */
    @Volatile
    var generation = 0
    val mainHandler = Handler(Looper.getMainLooper())
    val lock = Any()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Captured so that, after a later detach or re-attach, results from this attachment are
        // recognised as stale.
        val attachedGeneration = ++generation
        if (executor.isShutdown) {
            executor = Executors.newSingleThreadExecutor()
        }
        val recordingsDir = File(binding.applicationContext.filesDir, "recordings")
        encoding = false
        channel = MethodChannel(binding.binaryMessenger, "whiteboard/recording-file").apply {
            setMethodCallHandler(RecordingCallHandler(this@AacEncoderPlugin, attachedGeneration, 3, recordingsDir))
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        synchronized(lock) {
            // After this increment, every reportResult carrying the old generation returns without
            // replying or touching encoding.
            generation++
        }
        channel.setMethodCallHandler(null)
        executor.shutdownNow()
    }

    companion object {
        @JvmStatic
        fun reportResult(plugin: AacEncoderPlugin, callbackGeneration: Int, success: Boolean, result: MethodChannel.Result) {
            if (plugin.generation != callbackGeneration) return
            plugin.encoding = false
            if (success) {
                result.success(null)
            } else {
                result.error("recording_encode_failed", null, null)
            }
        }

        /**
         * Failures surface as IOException or, from any check, IllegalStateException. In either
         * case the finally block still releases the codec and muxer.
         */
        @Throws(IOException::class)
        fun encodeAudio(params: EncodeParams, shouldContinue: ShouldContinue) {
            val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            var muxer: MediaMuxer? = null
            var codecStarted = false
            var muxerStarted = false

            try {
                // Encodes 16 kHz mono AAC-LC at 32 kbps. sampleRate is also used below to compute
                // presentation times.
                val sampleRate = 16_000
                val channelCount = 1
                val format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC,
                    sampleRate,
                    channelCount,
                ).apply {
                    setInteger(
                        MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC,
                    )
                    setInteger(MediaFormat.KEY_BIT_RATE, 32_000)
                }
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                val wavDataSize = params.dataSize
                muxer = MediaMuxer(
                    params.outputFile.path,
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4,
                )
                codec.start()
                codecStarted = true

                RandomAccessFile(params.sourceFile, "r").use { wavFile ->
                    val bufferInfo = MediaCodec.BufferInfo()
                    val input = ByteArray(64 * 1024)
                    var inputOffset = 0L
                    var inputEnd = false
                    var outputEnd = false
                    var trackIndex = -1
                    var lastProgressMs = SystemClock.elapsedRealtime()

                    // Skip the 44-byte WAV header.
                    wavFile.seek(44L)

                    while (!outputEnd) {
                        // Aborts with IllegalStateException when the caller asks to stop or when
                        // 30 seconds pass without any input or output progress.
                        check(shouldContinue() && SystemClock.elapsedRealtime() - lastProgressMs < 30_000L)

                        if (!inputEnd) {
                            // Waits up to 10 ms (the timeout is in microseconds) for a free input
                            // buffer. A negative index skips straight to draining output.
                            val inputIndex = codec.dequeueInputBuffer(10_000L)
                            if (inputIndex >= 0) {
                                val inputBuffer = codec.getInputBuffer(inputIndex)!!
                                inputBuffer.clear()
                                // At least one 16-bit sample must fit. Otherwise the even-rounded
                                // size below would be zero and would wrongly signal end of input.
                                check(inputBuffer.remaining() >= 2)

                                // Takes the smallest of the bytes left, the free space rounded
                                // down to even, and 64 KiB. For example, 1000 bytes left with 4095
                                // free gives min(1000, 4094, 65536) = 1000.
                                val nextChunk = minOf(
                                    wavDataSize - inputOffset,
                                    minOf((inputBuffer.remaining() / 2 * 2).toLong(), input.size.toLong()),
                                ).toInt()
                                // Halving the bytes gives the 16-bit sample count, which is then
                                // converted to microseconds. For example, offset 32000 is 16000
                                // samples, or 1,000,000 us.
                                val presentationUs = inputOffset / 2 * 1_000_000L / sampleRate

                                if (nextChunk == 0) {
                                    codec.queueInputBuffer(
                                        inputIndex,
                                        0,
                                        0,
                                        presentationUs,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                                    )
                                    inputEnd = true
                                } else {
                                    wavFile.readFully(input, 0, nextChunk)
                                    inputBuffer.put(input, 0, nextChunk)
                                    codec.queueInputBuffer(
                                        inputIndex,
                                        0,
                                        nextChunk,
                                        presentationUs,
                                        0,
                                    )
                                    inputOffset += nextChunk.toLong()
                                }
                                lastProgressMs = SystemClock.elapsedRealtime()
                            }
                        }

                        // Drained on every pass, even while input is waiting. Other negative
                        // codes, such as try-again, simply loop.
                        val outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10_000L)
                        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // The track is added and the muxer started at most once, when the
                            // encoder reports its output format.
                            check(!muxerStarted)
                            trackIndex = muxer.addTrack(codec.outputFormat)
                            muxer.start()
                            lastProgressMs = SystemClock.elapsedRealtime()
                            muxerStarted = true
                        } else if (outputIndex >= 0) {
                            try {
                                // Empty buffers and codec-config data are not written as samples.
                                // The config travels in the output format passed to addTrack.
                                if (bufferInfo.size > 0 &&
                                    bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0
                                ) {
                                    check(muxerStarted)
                                    codec.getOutputBuffer(outputIndex)!!.run {
                                        position(bufferInfo.offset)
                                        limit(bufferInfo.offset + bufferInfo.size)
                                        muxer.writeSampleData(
                                            trackIndex,
                                            this,
                                            bufferInfo,
                                        )
                                    }
                                }
                                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                    outputEnd = true
                                }
                                lastProgressMs = SystemClock.elapsedRealtime()
                            } finally {
                                // Done in finally so the codec gets the buffer back even if
                                // writing the sample throws.
                                codec.releaseOutputBuffer(outputIndex, false)
                            }
                        }
                    }

                    // All declared data must have been fed and the file must be exactly header
                    // plus data; otherwise the encode fails.
                    check(inputOffset == wavDataSize)
                    check(wavFile.length() == 44L + wavDataSize)
                    check(muxerStarted)
                }

                // Stop the muxer here so a failed finalize is reported to the caller.
                muxer.stop()
                // Cleared so the finally block does not stop the muxer a second time.
                muxerStarted = false
            } finally {
                // Errors from stop are swallowed so that any original exception still propagates,
                // and release runs either way.
                if (codecStarted) {
                    runCatching { codec.stop() }
                }
                codec.release()
                if (muxerStarted) {
                    runCatching { muxer?.stop() }
                }
                muxer?.release()
            }
        }
    }
}
