package launcher

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.nordato.whiteboard_app.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): launches MainActivity under Robolectric with its plugins registered,
 * prints the channels they serve and, given `--channel C --method M [--args JSON]` (and optionally
 * `--action A --data URI --type MIME` for the launch intent), sends that call as the Dart side
 * would, then prints the reply and every call Android sends back to Dart. On an event channel the
 * method `listen` subscribes and prints the events; on a message channel the arguments are the
 * message. `--then M1,M2` sends further methods without arguments (on an event channel `cancel`
 * cancels). `--play-services true` installs the Play services stand-in before the launch (without
 * it the device has no Play services). Arguments come in the system property app.args.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val args = parse(System.getProperty("app.args").orEmpty())
        val intent = Intent(args["action"] ?: Intent.ACTION_MAIN)
        if (args["action"] == null) intent.addCategory(Intent.CATEGORY_LAUNCHER)
        args["data"]?.let { intent.setDataAndType(Uri.parse(it), args["type"]) }
            ?: args["type"]?.let { intent.type = it }
        if (args["play-services"] == "true") installPlayServices()
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val dart = activity.flutterEngine.dartExecutor
        println("channels: " + dart.channels().joinToString(", "))
        println("platform views: " + activity.flutterEngine.platformViewRegistry.factories.keys.sorted().joinToString(", "))
        val channel = args["channel"] ?: return
        val message = args["args"]?.let { toJava(JSONTokener(it).nextValue()) }
        // --then: further methods, sent without arguments once the one before has replied and the
        // app's background work (e.g. a token request) has had 3 s to finish.
        val then = args["then"]?.split(",").orEmpty()
        for ((index, method) in (listOf(args["method"] ?: "") + then).withIndex()) {
            if (index > 0) repeat(150) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            send(dart, channel, method, if (index == 0) message else null)
        }
        for (sent in dart.calls.toList()) {
            val call = sent.message
            println("to dart: ${sent.channel} " + if (call is MethodCall) "${call.method} ${json(call.arguments)}" else json(call))
        }
    }

    /** Sends one call, prints its reply (or events) and lets the app's work settle. */
    private fun send(dart: DartExecutor, channel: String, method: String, message: Any?) {
        var done = false
        fun reply(text: String) {
            println("reply: $text")
            done = true
        }
        try { when (val handler = dart.handler(channel)) {
            is MethodChannel.MethodCallHandler -> dart.invokeMethod(channel, method, message, object : MethodChannel.Result {
                override fun success(result: Any?) = reply("success " + json(result))
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    reply("error $errorCode ${errorMessage.orEmpty()} ${json(errorDetails)}")
                override fun notImplemented() = reply("notImplemented")
            })
            is EventChannel.StreamHandler -> if (method == "cancel") {
                dart.cancel(channel, message)
                reply("cancelled")
            } else dart.listen(channel, message, object : EventChannel.EventSink {
                override fun success(event: Any?) = println("event: " + json(event))
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("event error: $errorCode ${errorMessage.orEmpty()}")
                override fun endOfStream() = reply("endOfStream")
            })
            is BasicMessageChannel.MessageHandler<*> ->
                dart.sendMessage(channel, message, BasicMessageChannel.Reply<Any?> { reply("message " + json(it)) })
            else -> reply("no handler on $channel")
        } } catch (e: RuntimeException) {
            reply("exception $e")
        }
        val deadline = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        if (!done) println("no reply within 10 s")
    }

    private fun parse(line: String): Map<String, String> {
        val words = Regex("""'([^']*)'|"((?:[^"\\]|\\.)*)"|(\S+)""").findAll(line)
            .map { it.groups[1]?.value ?: it.groups[2]?.value?.replace("\\\"", "\"") ?: it.value }.toList()
        return words.chunked(2).filter { it.size == 2 && it[0].startsWith("--") }.associate { it[0].removePrefix("--") to it[1] }
    }

    private fun toJava(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toJava(value.get(it)) }.toMap(HashMap())
        is JSONArray -> (0 until value.length()).map { toJava(value.get(it)) }.toCollection(ArrayList())
        JSONObject.NULL -> null
        else -> value
    }

    private fun json(value: Any?): String = when (value) {
        null -> "null"
        is String -> JSONObject.quote(value)
        is ByteArray -> "<${value.size} bytes>"
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { JSONObject.quote(it.key.toString()) + ":" + json(it.value) }
        is Collection<*> -> value.joinToString(",", "[", "]") { json(it) }
        is Number, is Boolean -> value.toString()
        // A message object (pigeon data class): its public fields.
        else -> value.javaClass.simpleName + value.javaClass.fields.joinToString(",", "{", "}") { it.name + ":" + json(it.get(value)) }
    }
}
