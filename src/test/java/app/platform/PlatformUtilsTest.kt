package app.platform

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlatformUtilsTest {
    private val fixed = mapOf("navigation-v1" to "n", "weather-attribution" to "w")

    private fun rejects(value: Any?) =
        assertEquals(IllegalArgumentException::class.java, runCatching { PlatformUtils.copyStringMap(value, listOf("ui-v1")) }.exceptionOrNull()?.javaClass)

    /** The html host's resourceSources: exactly the libraries plus the two fixed keys, each 1 B to 6 MiB, 8 MiB in all. */
    @Test
    fun resourceSourcesNeedTheExactKeysAndSizes() {
        assertNull(PlatformUtils.copyStringMap(null, listOf("ui-v1")))
        assertEquals(listOf("ui-v1", "navigation-v1", "weather-attribution"),
            PlatformUtils.copyStringMap(mapOf("ui-v1" to "u") + fixed, listOf("ui-v1"))!!.keys.toList())
        rejects(fixed)
        rejects(mapOf("ui-v1" to "u", "charts-v1" to "c") + fixed)
        rejects(mapOf("ui-v1" to "") + fixed)
        rejects(mapOf("ui-v1" to "x".repeat(6 * 1024 * 1024 + 1)) + fixed)
        val big = "x".repeat(3 * 1024 * 1024)
        rejects(mapOf("ui-v1" to big, "navigation-v1" to big, "weather-attribution" to big))
    }
}
