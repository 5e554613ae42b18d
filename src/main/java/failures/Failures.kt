/*
 * Each function returns Nothing, so code after a call is unreachable; JvmStatic lets Java call
 * them statically.
 */
package failures

import java.io.IOException

/** Throws the named failure. */
object Failures {
    @JvmStatic
    fun throwIllegalArgument(message: String): Nothing = throw IllegalArgumentException(message)

    @JvmStatic
    fun throwNullField(message: String): Nothing = throw IllegalStateException(message)

    @JvmStatic
    fun throwIo(message: String): Nothing = throw IOException(message)
}
