/*
 * Checks the "encode" method of the whiteboard/recording-file channel, which turns a WAV from the
 * activity's recordings folder into an output file through AacEncoderPlugin. `wav` writes a PCM
 * WAV file, `encode` sends the call with a Reply that collects the answer, and `settle` waits for
 * the plugin's background work and delivers the answer. A test must call `settle` before it checks
 * `done` on a successful encode, because the work runs on the plugin's executor.
 */
package recording

import android.os.Looper
import app.filereader.Reply
import com.nordato.whiteboard_app.MainActivity
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/*
 * Robolectric's MediaCodec is a pass-through codec and its MediaMuxer writes the samples as they
 * come, so these tests run the whole encode loop and the handler's rules, but the output holds the
 * PCM data itself: real AAC compression and the MP4 boxes run on a device only.
 */
@RunWith(RobolectricTestRunner::class)
class AacEncoderTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val recordings = File(activity.filesDir, "recordings").apply { mkdirs() }

    /**
     * Writes a 44-byte header and then the 16-bit little-endian samples: 40,000 mono samples give
     * 80,000 data bytes, a RIFF size of 80,036 and a byte rate of 32,000.
     */
    private fun wav(name: String, samples: ShortArray, channels: Int = 1, rate: Int = 16_000): File {
        val data = samples.size * 2
        val bytes = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort()).putInt(rate)
            .putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
            .put("data".toByteArray()).putInt(data)
        samples.forEach { bytes.putShort(it) }
        return File(recordings, name).apply { writeBytes(bytes.array()) }
    }

    /**
     * Returns the Reply as soon as the call is sent, so a successful encode is not done yet.
     */
    private fun encode(source: File, output: File) = Reply().also {
        activity.flutterEngine.dartExecutor.invokeMethod(
            "whiteboard/recording-file", "encode", mapOf("source" to source.path, "output" to output.path), it)
    }

    /**
     * Waits for an empty task on the plugin's executor, then idles the main looper so the reply
     * that the work posts back reaches the Reply.
     */
    private fun settle() {
        (activity.flutterEngine.plugins.get(AacEncoderPlugin::class.java) as AacEncoderPlugin).executor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun wavRecordingIsEncodedBesideIt() {
        // A sawtooth that runs from -100 to 99 over each 200 samples, so the output can be
        // compared byte for byte.
        val samples = ShortArray(40_000) { (it % 200 - 100).toShort() }
        val source = wav("take.wav", samples)
        val output = File(recordings, "take.m4a")
        val reply = encode(source, output)
        settle()
        assertTrue(reply.done)
        assertEquals(null, reply.error)
        // Every sample after the 44-byte header went through the codec into the output.
        assertArrayEquals(source.readBytes().copyOfRange(44, source.length().toInt()), output.readBytes())
    }

    @Test
    fun onlyMonoSixteenKilohertzWavsOfTheRecordingsFolderEncodeOneAtATime() {
        val samples = ShortArray(1_000)
        val output = File(recordings, "out.m4a")
        // Each rejection answers at once, without `settle`: stereo, 44.1 kHz, a file cut to 500
        // bytes while its header still declares 2,000, a source outside recordings, and an output
        // outside recordings.
        assertEquals("recording_encode_failed", encode(wav("stereo.wav", samples, channels = 2), output).error)
        assertEquals("recording_encode_failed", encode(wav("cd.wav", samples, rate = 44_100), output).error)
        val truncated = wav("cut.wav", samples).apply { writeBytes(readBytes().copyOf(500)) }
        assertEquals("recording_encode_failed", encode(truncated, output).error)
        val outside = File(activity.cacheDir, "a.wav").apply { writeBytes(wav("a.wav", samples).readBytes()) }
        assertEquals("recording_encode_failed", encode(outside, output).error)
        assertEquals("recording_encode_failed", encode(wav("b.wav", samples), File(activity.cacheDir, "b.m4a")).error)
        // None of the rejected calls created the shared output file.
        assertFalse(output.exists())

        val first = encode(wav("c.wav", samples), output)
        // The first encode is still running, so a second one is refused as busy even with its own
        // files.
        assertEquals("recording_busy", encode(wav("d.wav", samples), File(recordings, "d.m4a")).error)
        settle()
        assertTrue(first.done && first.error == null)
    }
}
