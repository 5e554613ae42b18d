package recording

import java.io.File

/** What AacEncoderPlugin.encodeAudio encodes: the WAV file, the MP4 to write and the WAV data size. */
class EncodeParams(val sourceFile: File, val outputFile: File, val dataSize: Long)

/** Asked before every step of an encode; false stops it. */
typealias ShouldContinue = () -> Boolean
