package app.bridge

/** Where an auth task reports its outcome: success with an optional value, or an error. */
interface CompletionCallback {
    fun success(value: Any? = null)

    fun error(error: Throwable?)
}
