package parsing

/** Reads a non-negative whole number that the Dart side sent as an int (Int or Long). */
object LongParser {
    /** The value as a Long, or null when it is not an Int or Long or is negative. */
    fun parse(value: Any?): Long? = when (value) {
        is Int, is Long -> (value as Number).toLong().takeIf { it >= 0 }
        else -> null
    }
}
