package launcher

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.Process
import android.provider.MediaStore
import android.view.MotionEvent
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import com.nordato.whiteboard_app.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.time.Instant
import java.util.concurrent.FutureTask
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standins.PlayServicesStandIn
import standins.WebViewProviderStandIn

/**
 * The start command (README): launches MainActivity under Robolectric with its plugins registered,
 * prints the channels they serve and, given `--channel C --method M [--args JSON]` (and optionally
 * `--action A --data URI --type MIME` for the launch intent), sends that call as the Dart side
 * would, then prints the reply and every call Android sends back to Dart. On an event channel the
 * method `listen` subscribes and prints the events; on a message channel the arguments are the
 * message. Several calls run in order, each starting at its --channel (a repeated --method starts
 * another call on the same channel). `--page NAME --origin O --args TEXT` acts as the page instead:
 * it posts TEXT to the WebView's listener NAME from origin O (WebViewProviderStandIn). The page
 * loaded last at O (by default the URL's origin) asks for a resource with `--request URL` (printing
 * the answer's status, MIME type and size) or navigates on a tap with `--navigate URL`, where {NAME}
 * stands for the page's string constant NAME; `--document O` prints that page's main document.
 * `--cache-file NAME --args TEXT` writes TEXT into the app's cache as NAME, as Dart does; `{cache}`
 * in later arguments stands for the cache's path.
 * `--health-grants` grants the listed health read permissions (e.g. `READ_STEPS,READ_HEART_RATE`)
 * and `--health-records` puts a JSON list of StepsRecord and HeartRateRecord records into the
 * device's Health Connect store first. `--play-services true` installs the Play services stand-in
 * before the launch (without it the device has no Play services). `--shared-file NAME --args TEXT`
 * (before the calls) puts TEXT into the device's media store as NAME and makes it the launch
 * intent's data. `--thermal N` sets the device's thermal status; `--fcm-message JSON` has Play
 * services deliver a data message (`{"data": {...}}`); `--tap-notification TAG` taps the posted
 * notification with that tag. `--answer M --args JSON` (or `--file PATH`, an absolute path: the
 * file's bytes) is Dart's answer to Android's later calls of method M on any channel, with
 * `--operation OP` only to those whose operation argument is OP; calls without an answer stay
 * unanswered. `--tap O` touches down and up on the WebView of the page loaded last at origin O.
 * Arguments come in the system property app.args.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    private lateinit var controller: ActivityController<MainActivity>

    /** The run's answers (--answer): method, operation (null: any), value; the last that fits answers. */
    private val answers = ArrayList<Triple<String, String?, Any?>>()
    private val dartSide = MethodChannel.MethodCallHandler { call, result ->
        val operation = (call.arguments as? Map<*, *>)?.get("operation")
        answers.lastOrNull { it.first == call.method && (it.second == null || it.second == operation) }
            ?.let { result.success(it.third) } ?: result.notImplemented()
    }

    @Test
    fun start() {
        val words = parse(System.getProperty("app.args").orEmpty())
        val args = words.toMap()
        val app = RuntimeEnvironment.getApplication()
        if (args["play-services"] == "true") installPlayServices()
        args["health-grants"]?.split(",")?.forEach { app.packageManager.grantRuntimePermission(app.packageName, "android.permission.health.$it", Process.myUserHandle()) }
        args["health-records"]?.let { runBlocking { HealthConnectClient.getOrCreate(app).insertRecords(healthRecords(JSONArray(it))) } }
        val intent = Intent(args["action"] ?: Intent.ACTION_MAIN)
        if (args["action"] == null) intent.addCategory(Intent.CATEGORY_LAUNCHER)
        // A shared file: a provider-served file in the media store (MediaStore.Files), as another app shares it.
        val shared = words.indexOfFirst { it.first == "shared-file" }.takeIf { it >= 0 }?.let { index ->
            app.contentResolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, words[index].second)
            })!!.also { uri -> app.contentResolver.openOutputStream(uri)!!.use { it.write(words.getOrNull(index + 1)?.second.orEmpty().toByteArray()) } }
        }
        (shared ?: args["data"]?.let(Uri::parse))?.let { intent.setDataAndType(it, args["type"]) }
            ?: args["type"]?.let { intent.type = it }
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        val dart = activity.flutterEngine.dartExecutor
        println("channels: " + dart.channels().joinToString(", "))
        println("platform views: " + activity.flutterEngine.platformViewRegistry.factories.keys.sorted().joinToString(", "))
        // Each --channel (or --page etc., or a --method after another step) starts a call; the calls run in order.
        val calls = ArrayList<MutableMap<String, String>>()
        for ((key, value) in words) when {
            key in listOf("channel", "page", "request", "navigate", "document", "cache-file", "thermal", "fcm-message", "tap-notification", "answer", "tap") -> calls.add(mutableMapOf(key to value))
            key == "method" && calls.lastOrNull()?.run { containsKey("method") || !containsKey("channel") } == true ->
                calls.add(mutableMapOf("channel" to calls.lastOrNull { it.containsKey("channel") }?.get("channel").orEmpty(), key to value))
            else -> calls.lastOrNull()?.put(key, value)
        }
        // Each call after the first waits until the one before has replied and the app's background
        // work (e.g. a token request) has had 3 s to finish.
        for ((index, call) in calls.withIndex()) {
            if (index > 0) repeat(150) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            send(dart, call)
        }
        for (sent in dart.calls.toList()) {
            val call = sent.message
            println("to dart: ${sent.channel} " + if (call is MethodCall) "${call.method} ${json(call.arguments)}" else json(call))
        }
    }

    /** One call as the Dart side would send it, or with --page etc. what the page does, or a cache file that Dart writes. */
    private fun send(dart: DartExecutor, call: Map<String, String>) {
        val page = call["page"]
        val cache = RuntimeEnvironment.getApplication().cacheDir
        val args = call["args"]?.replace("{cache}", cache.path)
        val origin = call["origin"] ?: (call["request"] ?: call["navigate"])?.let { Uri.parse(it).run { "$scheme://$authority" } }
        // {NAME} in the URL stands for the page's string constant NAME (`const NAME="..."` in its document).
        val url = (call["request"] ?: call["navigate"])?.replace(Regex("""\{(\w+)}""")) {
            Regex("const ${it.groupValues[1]}=(?:\"|&quot;)([^\"&]*)").find(WebViewProviderStandIn.document(origin).orEmpty())?.groupValues?.get(1) ?: it.value
        }
        val channel = call["channel"] ?: page ?: ""
        val message = args?.takeIf { page == null && call["channel"] != null }?.let { toJava(JSONTokener(it).nextValue()) }
        var done = false
        fun reply(text: String) {
            println("reply: $text")
            done = true
        }
        // The answers reach Android's calls on every channel, also those opened since the last step.
        if (answers.isNotEmpty() || call["answer"] != null) dart.channels().forEach { dart.setDartMethodCallHandler(it, dartSide) }
        try { if (page != null) reply("page " + WebViewProviderStandIn.post(page, call["origin"].orEmpty(), args.orEmpty()))
        else if (call["answer"] != null) {
            answers.add(Triple(call["answer"]!!, call["operation"], call["file"]?.let { File(it).readBytes() } ?: args?.let { toJava(JSONTokener(it).nextValue()) }))
            reply("answer " + call["answer"])
        } else if (call["tap"] != null) {
            val view = WebViewProviderStandIn.loaded(call["tap"])
            val time = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                view?.dispatchTouchEvent(MotionEvent.obtain(time, time, action, view.width / 2f, view.height / 2f, 0))
            reply("tap " + if (view == null) "no page at ${call["tap"]}" else call["tap"])
        } else if (call["cache-file"] != null) reply("cache-file " + File(cache, call["cache-file"]!!).apply { parentFile!!.mkdirs(); writeText(args.orEmpty()) }.path)
        else if (call["thermal"] != null) {
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager::class.java)).setCurrentThermalStatus(call["thermal"]!!.toInt())
            reply("thermal " + call["thermal"])
        } else if (call["fcm-message"] != null) {
            val data = JSONObject(call["fcm-message"]!!).getJSONObject("data")
            PlayServicesStandIn.deliver(RuntimeEnvironment.getApplication(), data.keys().asSequence().associateWith { data.getString(it) })
            reply("fcm-message sent")
        } else if (call["tap-notification"] != null) {
            val shown = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!
                .activeNotifications.first { it.tag == call["tap-notification"] }.notification
            // As on a tap: an activity's intent reaches the running (singleTop) MainActivity as a new intent.
            if (shown.contentIntent.isActivity) controller.pause().newIntent(shadowOf(shown.contentIntent).savedIntent).resume()
            else shown.contentIntent.send()
            reply("tap-notification " + shown.extras.getCharSequence(Notification.EXTRA_TITLE))
        } else if (call["document"] != null) reply("document " + WebViewProviderStandIn.document(call["document"]))
        else if (call["navigate"] != null) reply("navigate " + WebViewProviderStandIn.navigate(origin, url))
        else if (url != null) {
            // The client may wait for Dart (materials), so the page asks off the main thread while it runs.
            val answer = FutureTask { WebViewProviderStandIn.request(origin, url, null) }.also { Thread(it).start() }
            while (!answer.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
            // A response without a status is served as 200.
            reply("request " + (answer.get()?.run { "${statusCode.takeIf { it != 0 } ?: 200} $mimeType ${data?.readBytes()?.size ?: 0} bytes" } ?: "unanswered"))
        } else when (val handler = dart.handler(channel)) {
            is MethodChannel.MethodCallHandler -> dart.invokeMethod(channel, call["method"] ?: "", message, object : MethodChannel.Result {
                override fun success(result: Any?) = reply("success " + json(result))
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    reply("error $errorCode ${errorMessage.orEmpty()} ${json(errorDetails)}")
                override fun notImplemented() = reply("notImplemented")
            })
            is EventChannel.StreamHandler -> if (call["method"] == "cancel") {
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
        } } catch (e: Exception) {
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

    private fun parse(line: String): List<Pair<String, String>> {
        val words = Regex("""'([^']*)'|"((?:[^"\\]|\\.)*)"|(\S+)""").findAll(line)
            .map { it.groups[1]?.value ?: it.groups[2]?.value?.replace("\\\"", "\"") ?: it.value }.toList()
        return words.chunked(2).filter { it.size == 2 && it[0].startsWith("--") }.map { it[0].removePrefix("--") to it[1] }
    }

    /**
     * {type: StepsRecord, start, end, count} or {type: HeartRateRecord, start, end, samples: [{time, bpm}]},
     * times ISO instants, each with an optional clientRecordId (the store names the record's id from it).
     */
    private fun healthRecords(list: JSONArray): List<Record> = (0 until list.length()).map { index ->
        val item = list.getJSONObject(index)
        val (start, end) = Instant.parse(item.getString("start")) to Instant.parse(item.getString("end"))
        val metadata = if (item.has("clientRecordId")) Metadata.manualEntry(item.getString("clientRecordId")) else Metadata.manualEntry()
        when (item.getString("type")) {
            "StepsRecord" -> StepsRecord(start, null, end, null, item.getLong("count"), metadata)
            "HeartRateRecord" -> HeartRateRecord(start, null, end, null, item.getJSONArray("samples").let { samples ->
                (0 until samples.length()).map { samples.getJSONObject(it).run { HeartRateRecord.Sample(Instant.parse(getString("time")), getLong("bpm")) } }
            }, metadata)
            else -> throw IllegalArgumentException("health record type ${item.getString("type")}")
        }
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
