package app.bridge

/** Errors handed to auth callbacks, and the equality helpers of the pigeon messages. */
object AuthErrorMapper {
    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun hash(values: Array<Any?>): Int = values.contentHashCode()

    @JvmStatic
    fun fromException(exception: Exception?): Exception =
        exception ?: IllegalStateException("The task failed without an exception.")

    @JvmStatic
    fun noUser(): Exception = IllegalStateException("No user currently signed in.")

    @JvmStatic
    fun invalidCredential(): Exception =
        IllegalArgumentException("The supplied auth credential is malformed, has expired or is not cached.")
}
