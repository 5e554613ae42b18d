package helpers

/**
 * Helpers of branches of bridge.WebViewBridge that nothing in the app reaches (subtitle cues, kind 7 reads);
 * they are here so those branches compile and do nothing when called.
 */
object BridgeHelpers {
    @JvmStatic
    fun encodeCues(durationUs: Long, cues: List<*>): ByteArray =
        throw UnsupportedOperationException("Subtitle cues are not encoded in this app.")

    @JvmStatic
    fun buildReadResult(query: Map<String, Any?>, status: String): Map<String, Any?> =
        throw UnsupportedOperationException("Device reads are served by DeviceDataPlugin.")
}
