package app.callback

import app.whiteboard.MaterialServer
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CompletableFuture

/** Completes a material request's [future] with Dart's answer; an error or no handler gives null. */
class ResultCallback(val future: CompletableFuture<Any?>, val server: MaterialServer) : MethodChannel.Result {
    override fun success(result: Any?) { future.complete(result) }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { future.complete(null) }

    override fun notImplemented() { future.complete(null) }
}
