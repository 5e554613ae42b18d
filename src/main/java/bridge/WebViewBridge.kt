/*
 * Serves as one shared callback object for the app's Flutter plugins: each instance holds a
 * `target` and a `kind`, and each interface method casts `target` to the type that its `kind`
 * branch expects. Method-channel and message-channel calls come in from Dart and are checked, then
 * run against device data, shared file paths, push setup, recording, billing or multi-factor
 * sign-in objects. Async work is chained through Play services `Task` callbacks that are
 * themselves new instances with another `kind`, so a single class carries both the request and its
 * later completion. Posted web messages from the map page are checked field by field before they
 * reach the map's event sink. Media callbacks build track entries and queue encoded cues.
 */
package bridge

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.notification.StatusBarNotification
import android.text.TextUtils
import android.util.Log
import android.webkit.WebView
import authcore.AuthStateCallback
import com.google.firebase.auth.MultiFactorAssertion as FactorAssertion
import com.google.firebase.auth.PhoneMultiFactorAssertion as PhoneAssertion
import com.google.firebase.auth.PhoneAuthProvider as SmsCredentials
import com.google.firebase.auth.TotpMultiFactorAssertion as TotpAssertion
import com.google.firebase.auth.MultiFactorSession
import auth.ResolverContinuation
import com.google.firebase.auth.AuthResult as SignInResult
import com.google.firebase.auth.TotpSecret
import billing.BillingCallbackApi
import billing.ProductType
import billing.ReplyHandler
import billing.UserChoiceDetails
import billing.UserChoiceProduct
import callbacks.AuthorizationCallback
import callbacks.ResultAdapter
import io.flutter.plugin.common.MethodCall as ChannelCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler as CallHandler
import io.flutter.plugin.common.BasicMessageChannel.MessageHandler as IncomingMessageHandler
import io.flutter.plugin.common.BasicMessageChannel as MessageChannel
import com.google.android.gms.common.internal.Preconditions as Checks
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import collect.BuiltList
import collect.ReadOnlyList
import collect.ReadOnlyListBuilder
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import com.google.android.gms.internal.firebase_auth_api.j9_2
import com.google.android.gms.internal.firebase_auth_api.m0_2
import com.google.android.gms.internal.firebase_auth_api.q_2
import com.google.android.gms.internal.firebase_auth_api.s0_2
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.nordato.whiteboard_app.device.HealthPermissionActivity
import com.nordato.whiteboard_app.speech.RecordingService
import app.bridge.AuthErrorMapper as AuthExceptions
import app.bridge.ResultCallback as PigeonResult
import app.bridge.TypefaceCompatBase as Conversions
import com.android.billingclient.api.UserChoiceDetails.Product as AlternativeProduct
import androidx.webkit.WebMessageCompat as PostedMessage
import compat.RecordingResultReceiver
import cues.CueBuffer
import cues.EncodedCues
import androidx.media3.extractor.text.CuesWithTiming as TimedCues
import device.DeviceDataBridge
import app.billing.ResultHandler as ResultCallback
import errors.BridgeError
import errors.ErrorCode
import failures.Failures
import fcm.ServiceIntents
import fcm.WorkItem
import com.google.firebase.FirebaseApp as AppHandle
import androidx.media3.common.util.Consumer as ValueConsumer
import helpers.BridgeHelpers
import app.filereader.ImportFilesTask as DrainTask
import app.filereader.WhiteboardImportPlugin as SharedPathsBridge
import java.io.IOException
import java.time.Instant
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.regex.Pattern
import json.JsonValues
import org.json.JSONTokener
import kotlinx.coroutines.launch
import androidx.activity.result.ActivityResultCallback as GrantedPermissionsCallback
import java.util.List as MessageLists
import app.whiteboard.WhiteboardMapView as MapWebView
import androidx.media3.common.TrackGroup as FormatGroup
import org.json.JSONObject
import com.google.android.gms.common.GoogleApiAvailabilityLight as ServicesAvailability
import push.PushPlugin
import recording.RecordingCapturePlugin as RecordingBridge
import androidx.webkit.JavaScriptReplyProxy as ReplyProxy
import io.flutter.plugin.common.MethodChannel.Result as ChannelResult
import tracks.SelectionConfig
import tracks.TrackEntry
import tracks.TrackEntryFactory
import androidx.webkit.WebViewCompat.WebMessageListener as PostMessageListener

/**
 * Behaviour is fixed at construction by the (`target`, `kind`) pair, and no method checks that the
 * two match. A wrong pairing fails with a `ClassCastException` at the first cast. For example,
 * `WebViewBridge(result, 3)` registered as a completion listener routes `onComplete` to the branch
 * that turns a sign-in result into user info. Methods that do not switch on `kind`
 * (`onPostMessage`, `create`, `onActivityResult`, `onFailure`, `onSuccess`) always cast `target`
 * to the same type.
 */
class WebViewBridge(@JvmField val target: Any, @JvmField val kind: Int) :
        OnCompleteListener<Any?>,
        IncomingMessageHandler<Any?>,
        TrackEntryFactory,
        CallHandler,
        GrantedPermissionsCallback<Set<String>>,
        ValueConsumer<Any?>,
        PostMessageListener,
        OnFailureListener,
        OnSuccessListener<Any?>,
        Continuation<Any?, Any?> {

    /**
     * `TIME_UNSET` is compared by exact equality, so only this precise value makes a cue buffer
     * output every cue at once.
     */
    companion object {
        /** Marker for a load position that is not known yet. */
        private const val TIME_UNSET = -9223372036854775807L
    }

    /**
     * Checks run from cheapest to most specific: frame and origin, then payload size, then JSON
     * shape, then per-event fields. Any failed check returns silently, with no error sent to the
     * page or to Dart.
     */
    override fun onPostMessage(
            view: WebView,
            message: PostedMessage,
            sourceOrigin: Uri,
            isMainFrame: Boolean,
            replyProxy: ReplyProxy
    ) {
        // The cast ignores `kind`, so this listener must only be registered with a map view as its
        // target.
        val mapView = target as MapWebView
        // Messages from a disposed view or from iframes are dropped before the origin is even
        // looked at.
        if (mapView.disposed || !isMainFrame) return
        // Only messages from the page's own origin are handled.
        if (sourceOrigin.toString().trimEnd('/') != mapView.origin) return
        // A message with no data fails to parse as JSON below and is dropped there.
        val raw = message.data ?: ""
        val sink = mapView.eventSink
        // The limit is counted in UTF-8 bytes, not characters. For example, 20,000 CJK characters
        // take 60,000 bytes and are rejected, although the string length is only 20,000.
        if (raw.toByteArray(Charsets.UTF_8).size > 32768) return
        // Only a top-level JSON object gets through. An array, a bare value or malformed text
        // makes `JSONObject` throw, `runCatching` turns that into null, and the method returns.
        val event =
                runCatching {
                    val parsed = JSONObject(raw)
                    // Builds a flat map from each top-level key to its unwrapped value, so the
                    // later `event[...]` lookups read plain Kotlin values.
                    parsed.keys().asSequence().associateWith { JsonValues.unwrap(parsed.get(it)) }
                }
                        .getOrNull()
                        ?: return
        // Marker selection is handled before the `routesClosed` check, so it still works after
        // route results are shut off.
        if (event["event"] == "marker-select") {
            val markerId = event["markerId"] as? String ?: return
            // A missing, non-list or empty marker list means no marker is shown, and the selection
            // is ignored.
            val markers = mapView.params["markers"] as? List<*>
            // A selection is forwarded only for a marker that is currently shown.
            if (markers == null || markers.isEmpty()) return
            // Entries that are not maps never match, so a list holding only malformed entries
            // rejects every selection.
            if (markers.none { (it as? Map<*, *>)?.get("id") == markerId }) return
            // Only the event name and the marker id are forwarded; every other field of the
            // incoming message is discarded.
            sink.invoke(mapView, mapOf("event" to "marker-select", "markerId" to markerId))
            return
        }
        // Any event other than the two handled names ends here, and so does every route result
        // once routes are closed.
        if (mapView.routesClosed || event["event"] != "route-result") return
        // The result must answer the current route request and version.
        val version = (event["version"] as? Number)?.toDouble()
        // A result for an older request, or one arriving when no route is stored in `params`, is a
        // stale answer and is ignored.
        if (version == null ||
                version != mapView.routeVersion.toDouble() ||
                Conversions.validateRoute(event["request"]) != mapView.params["route"] ||
                mapView.params["route"] == null
        ) {
            return
        }
        // Only the three listed status strings pass. A missing status or any other value drops the
        // whole result.
        val status = event["status"]?.takeIf { it in listOf("complete", "error", "no_data") } ?: return
        // A missing or non-list `alternatives` field drops the result. An empty list passes and is
        // forwarded as an empty list.
        val alternatives = event["alternatives"] as? List<*> ?: return
        // More than 20 alternatives rejects the whole message, not just the extra entries.
        if (alternatives.size > 20) return
        // Any malformed alternative drops the whole result; an invalid fare is only left out.
        val safe = ArrayList<Map<String, Any?>>(alternatives.size)
        for (item in alternatives) {
            // A non-map entry aborts the whole method through `return`, not just this loop
            // iteration.
            val entry = item as? Map<*, *> ?: return
            // `isFinite` rejects NaN and infinity before the range test. A negative distance or
            // one over 1.0E8 also aborts the result.
            val distance =
                    (entry["distanceMeters"] as? Number)?.toDouble()?.takeIf {
                        it.isFinite() && it in 0.0..1.0E8
                    }
                            ?: return
            // Duration has the same rule as distance, with an upper limit of 3.1536E7. For
            // example, 40,000,000 aborts the whole result.
            val duration =
                    (entry["durationSeconds"] as? Number)?.toDouble()?.takeIf {
                        it.isFinite() && it in 0.0..3.1536E7
                    }
                            ?: return
            // Each alternative is rebuilt from the checked numbers only, so unknown fields sent by
            // the page never reach Dart.
            val alternative =
                    mutableMapOf<String, Any?>("distanceMeters" to distance, "durationSeconds" to duration)
            // Unlike distance and duration, a bad fare yields null rather than a return. A
            // `fareCny` of -5 leaves the key out but keeps the alternative.
            val fare =
                    (entry["fareCny"] as? Number)?.toDouble()?.takeIf {
                        it.isFinite() && it in 0.0..1.0E6
                    }
            if (fare != null) {
                alternative["fareCny"] = fare
            }
            safe.add(alternative)
        }
        // The forwarded `request` is the stored `params["route"]`, not the page's copy.
        // `retrievedAt` is the ISO-8601 instant of forwarding, and `provider` is a fixed string.
        sink.invoke(
                mapView,
                mapOf(
                        "event" to "route-result",
                        "status" to status,
                        "request" to mapView.params["route"],
                        "alternatives" to safe,
                        "provider" to "amap",
                        "retrievedAt" to Instant.now().toString()
                )
        )
    }

    /**
     * `kind` 12 queues encoded cues on a `CueBuffer` and may output them. Every other `kind`
     * treats `target` as a list builder and appends the raw `TimedCues`.
     */
    override fun accept(value: Any?) {
        when (kind) {
            12 -> {
                val buffer = target as CueBuffer
                val cues = value as TimedCues
                val startTimeUs = cues.startTimeUs
                val list = cues.cues
                // Encoding uses the cue group's duration and cue list; the start time is stored
                // beside the encoded form in `EncodedCues`.
                val encoded = BridgeHelpers.encodeCues(cues.durationUs, list)
                val entry = EncodedCues(startTimeUs, encoded)
                // Each entry is queued in `pending` even when it is also output right away below.
                buffer.pending.add(entry)
                // Output right away while the load position is unknown or already reached.
                val loadPositionUs = buffer.loadPositionUs
                // For example, with `loadPositionUs` = 5,000,000, cues ending at 4,000,000 are
                // only queued, while cues ending at 6,000,000 are queued and also output.
                if (loadPositionUs == TIME_UNSET || cues.endTimeUs >= loadPositionUs) {
                    buffer.output(entry)
                }
            }
            else -> (target as ReadOnlyListBuilder).add(value as TimedCues)
        }
    }

    /**
     * The message is a three-element list: resolver id, an optional phone credential and an
     * assertion id. The reply goes through `PigeonResult`, and the asynchronous outcome is
     * answered by a `kind` 3 listener.
     */
    override fun onMessage(message: Any?, reply: MessageChannel.Reply<Any?>) {
        val wrapped = ArrayList<Any?>()
        val args = message as ArrayList<*>
        val resolverId = args[0] as String
        val phoneCredential = args[1] as PigeonPhoneCredential?
        val assertionId = args[2] as String
        val result = PigeonResult(wrapped, reply, 0)
        // An unknown resolver id is answered with a mapped error, and no task is started.
        val resolver = MultiFactorPlugin.resolvers[resolverId]
        if (resolver == null) {
            result.error(AuthExceptions.fromException(Exception("Resolver not found")))
            return
        }
        // A phone credential takes priority. It is built from its verification id and SMS code,
        // and the stored assertion is used only when no credential was sent.
        val assertion: FactorAssertion? =
                if (phoneCredential != null) {
                    PhoneAssertion(
                            SmsCredentials.getCredential(phoneCredential.verificationId, phoneCredential.smsCode)
                    )
                } else {
                    MultiFactorPlugin.assertions[assertionId]
                }
        // Uses the auth instance of the app named by the resolver, not the default app.
        val auth = FirebaseAuth.getInstance(AppHandle.getInstance(resolver.appName))
        val session = resolver.session
        val user = resolver.user
        val app = auth.a
        val client = auth.e
        // A missing assertion or session fails here, before either branch builds a request.
        Checks.checkNotNull(assertion)
        Checks.checkNotNull(session)
        val task: Task<Any?>
        // The phone and TOTP branches differ in the third argument given to `q_2` and in the
        // `s0_2.a()` call made only before the phone request.
        if (assertion is PhoneAssertion) {
            val pendingCredential = session.pendingCredential
            // The session's pending credential must be non-empty in both branches.
            Checks.checkNotEmpty(pendingCredential)
            val callback = AuthStateCallback(auth)
            s0_2.a()
            val request: m0_2 = q_2(assertion, pendingCredential, null)
            request.b(app)
            request.e = callback
            // The resolver's user is attached only when one exists. Otherwise that field of the
            // request is left as built.
            if (user != null) {
                request.d = user
            }
            task = client.execute(request)
        } else {
            // Any assertion other than phone or TOTP is rejected with an illegal-argument failure.
            if (assertion !is TotpAssertion) {
                Failures.throwIllegalArgument(
                        "multiFactorAssertion must be either PhoneMultiFactorAssertion or TotpMultiFactorAssertion."
                )
                return
            }
            val pendingCredential = session.pendingCredential
            Checks.checkNotEmpty(pendingCredential)
            val tenantId = auth.k
            val callback = AuthStateCallback(auth)
            val request: m0_2 = q_2(assertion, pendingCredential, tenantId)
            request.b(app)
            request.e = callback
            if (user != null) {
                request.d = user
            }
            task = client.execute(request)
        }
        // The task result first passes through `ResolverContinuation` with this resolver. The
        // final outcome is then answered on `result` through `onComplete` `kind` 3.
        task.continueWithTask(ResolverContinuation(resolver, 2))
                .addOnCompleteListener(WebViewBridge(result, 3))
    }

    /**
     * Creates one `TrackEntry` per format in the group, in group order. `support` must have at
     * least `group.length` entries. For example, a group of 3 uses `support[0]` to `support[2]`.
     */
    override fun create(rendererIndex: Int, group: FormatGroup, support: IntArray): BuiltList {
        val config = target as SelectionConfig
        val builder = ReadOnlyList.builder()
        for (index in 0 until group.length) {
            builder.add(TrackEntry(rendererIndex, group, index, config, support[index]))
        }
        return builder.build()
    }

    /**
     * Turns an alternative-billing choice into `UserChoiceDetails` and sends it to Dart over the
     * pigeon callback channel named below.
     */
    fun onUserSelectedAlternativeBilling(choice: j9_2) {
        val api = target as BillingCallbackApi
        val details = choice.b as JSONObject
        // `optString` gives an empty string for a missing key; the original id maps that to null,
        // but the token keeps the empty string.
        val originalId = details.optString("originalExternalTransactionId").ifEmpty { null }
        val token = details.optString("externalTransactionToken")
        val products =
                (choice.c as ArrayList<*>).map { item ->
                    val product = item as AlternativeProduct
                    // Only "subs" maps to `SUBS`. Both "inapp" and any unknown type map to
                    // `INAPP`.
                    val type =
                            when (product.type) {
                                "inapp" -> ProductType.INAPP
                                "subs" -> ProductType.SUBS
                                else -> ProductType.INAPP
                            }
                    UserChoiceProduct(product.id, product.offerToken, type)
                }
        val choiceDetails = UserChoiceDetails(originalId, token, products)
        // The channel is created for each call on the API's messenger, and the details are sent as
        // a one-element list. The reply is handled with the channel name.
        val callback = ResultAdapter(ResultCallback(3), 1)
        val channelName =
                "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling"
        MessageChannel<Any?>(api.messenger, channelName)
                .send(MessageLists.of(choiceDetails), ReplyHandler(callback, channelName, 2))
    }

    /**
     * Dispatches on `kind`: 7 for device data, 11 for draining shared paths, 18 for push, and
     * anything else for recording. Each path either answers `result` before returning or passes it
     * to code that answers later.
     */
    override fun onMethodCall(call: ChannelCall, result: ChannelResult) {
        when (kind) {
            7 -> {
                val bridge = target as DeviceDataBridge
                val scope = bridge.scope
                val sources = DeviceDataBridge.sources
                val method = call.method as String
                val arguments = call.arguments
                // The source name is taken only when the arguments are a plain string. Map
                // arguments leave it null, so those source methods do nothing but still succeed.
                val sourceArgument = arguments as? String
                when (method) {
                    "cancel" -> {
                        bridge.cancelActive()
                        result.success(null)
                        return
                    }
                    "suspendSource", "invalidateSource", "resumeSource" -> {
                        // An unknown source changes nothing and is still answered with success.
                        if (sourceArgument in sources) {
                            val active = bridge.activeRead
                            // Only a read for this same source is cancelled; reads for other
                            // sources keep running.
                            if (active?.query?.get("source") == sourceArgument) {
                                bridge.cancelActive()
                            }
                            // A suspend stores true and a resume stores false under this source's
                            // stop key. An invalidate stores nothing, and nothing is stored
                            // without an identity. `commit` writes synchronously before the reply
                            // is sent.
                            if (method != "invalidateSource" && bridge.identity != null) {
                                bridge.context()
                                        .getSharedPreferences("device-source-stops-v1", Context.MODE_PRIVATE)
                                        .edit()
                                        .putBoolean(bridge.stopKey(sourceArgument!!), method == "suspendSource")
                                        .commit()
                            }
                        }
                        result.success(null)
                        return
                    }
                    "clearIdentity" -> {
                        val contextId = (arguments as? Map<*, *>)?.get("contextId")
                        // Clears only when the given context id matches the current identity, so a
                        // late clear for an old context does not log out a newer one.
                        if (contextId == bridge.identity?.get("contextId")) {
                            bridge.cancelActive()
                            bridge.identity = null
                        }
                        result.success(null)
                        return
                    }
                    "configureIdentity" -> {
                        val identity = arguments as? Map<*, *>
                        // All three id fields must be strings. Extra keys are allowed and become
                        // part of the stored identity.
                        if (identity != null &&
                                identity["contextId"] is String &&
                                identity["ownerId"] is String &&
                                identity["deviceId"] is String
                        ) {
                            // Sending an equal identity again is a no-op. A changed identity
                            // cancels any active read before it is stored.
                            if (bridge.identity != identity) {
                                bridge.cancelActive()
                                bridge.identity = identity
                            }
                            result.success(null)
                            return
                        }
                        result.error("invalid_context", null, null)
                        return
                    }
                    "configurationFinished" -> {
                        result.success(null)
                        return
                    }
                    "systemSettings" -> {
                        // Opening the app-details settings needs both an activity and `attached`;
                        // otherwise the caller gets `unavailable`.
                        val activity = (bridge.binding as ActivityPluginBinding?)?.activity
                        if (activity != null && bridge.attached) {
                            val uri = Uri.parse("package:" + bridge.context().packageName)
                            activity.startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri))
                            result.success(null)
                            return
                        }
                        result.error("unavailable", null, null)
                        return
                    }
                    "read" -> {
                        val query = (arguments as? Map<*, *>)?.get("query") as? Map<*, *>
                        if (query != null) {
                            // Only the query's keys are type-checked here; its values are passed
                            // to `read` as they are.
                            if (query.keys.any { it !is String }) {
                                result.error("invalid_query", null, null)
                                return
                            }
                            // `read` takes over `result`, so nothing is answered in this branch.
                            bridge.read(query.mapKeys { it.key as String }, result, false)
                            return
                        }
                        result.error("invalid_query", null, null)
                        return
                    }
                    "permissions" -> {
                        // The permission report runs in the bridge's coroutine scope, and `result`
                        // is answered from inside it.
                        scope.launch { bridge.reportPermissions(result) }
                        return
                    }
                    "authorize" -> {
                        val source = (arguments as? Map<*, *>)?.get("source") as? String
                        val healthType = (arguments as? Map<*, *>)?.get("healthType") as? String
                        val activity = (bridge.binding as ActivityPluginBinding?)?.activity
                        // Each failed condition, including an authorization already in flight, is
                        // answered with status `cancelled` rather than an error.
                        if (source in sources &&
                                bridge.identity != null &&
                                bridge.attached &&
                                activity != null &&
                                bridge.pendingAuthorization == null
                        ) {
                            if (!bridge.isAvailable(source!!)) {
                                result.success(mapOf("status" to "unavailable"))
                                return
                            }
                            // An active read is finished as cancelled before the authorization
                            // prompt is shown.
                            val active = bridge.activeRead
                            if (active != null) {
                                bridge.finishRead(active, BridgeHelpers.buildReadResult(active.query, "cancelled"))
                            }
                            // For health, the pending pair is set before the coroutine starts, so
                            // a second authorize sees it and is cancelled. The job is kept in
                            // `healthJob`.
                            if (source == "health") {
                                bridge.pendingAuthorization = source to result
                                bridge.healthJob =
                                        scope.launch { bridge.authorizeHealth(healthType, result, activity) }
                                return
                            }
                            // An already authorized source is answered at once, with no pending
                            // state and no prompt.
                            if (bridge.authorizationStatus(source) == "authorized") {
                                result.success(mapOf("status" to "authorized"))
                                return
                            }
                            // Location asks for both fine and coarse location. Sources not listed
                            // get an empty permission array.
                            val permissions =
                                    when (source) {
                                        "location" ->
                                                arrayOf(
                                                        "android.permission.ACCESS_FINE_LOCATION",
                                                        "android.permission.ACCESS_COARSE_LOCATION"
                                                )
                                        "event" -> arrayOf("android.permission.READ_CALENDAR")
                                        "contacts" -> arrayOf("android.permission.READ_CONTACTS")
                                        else -> arrayOf()
                                    }
                            // The pending pair is stored before the request, and `result` is left
                            // for the permission callback to answer.
                            bridge.pendingAuthorization = source to result
                            activity.requestPermissions(permissions, 52716)
                            return
                        }
                        result.success(mapOf("status" to "cancelled"))
                        return
                    }
                    "cancelRead" -> {
                        // Safe to call with no active read: it still succeeds.
                        val active = bridge.activeRead
                        if (active != null) {
                            bridge.finishRead(active, BridgeHelpers.buildReadResult(active.query, "cancelled"))
                        }
                        result.success(null)
                        return
                    }
                    else -> {
                        result.notImplemented()
                        return
                    }
                }
            }
            11 -> {
                val bridge = target as SharedPathsBridge
                val pendingPaths = bridge.pendingUris
                // `drain` is the only method here. Every other name gets `notImplemented`.
                if (call.method as String != "drain") {
                    result.notImplemented()
                } else {
                    // The paths are copied before the clear, so the list handed on is not emptied
                    // by it.
                    val paths = pendingPaths.toList()
                    // The error flag is read and then reset, so one drain reports it only once.
                    // `received` is true when there were paths or when the flag was set.
                    val warmReopen = bridge.errored
                    pendingPaths.clear()
                    bridge.errored = false
                    val received = paths.isNotEmpty() || warmReopen
                    // `accepted` must be exactly true. Otherwise the pending paths are thrown
                    // away; for example, two pending paths give `{received: true, paths: []}`.
                    if (call.argument<Any>("accepted") != true) {
                        result.success(mapOf("received" to received, "paths" to emptyList<String>()))
                    } else {
                        // The accepted drain runs on the bridge's executor, and `DrainTask`
                        // answers `result`.
                        bridge.executor.execute(DrainTask(warmReopen, paths, bridge, result, received))
                    }
                }
                return
            }
            18 -> {
                val plugin = target as PushPlugin
                when (call.method as String) {
                    "takeTarget" -> {
                        // The stored target is read and then removed, so a second `takeTarget`
                        // returns null. The text is parsed with `JSONTokener` and unwrapped.
                        val stored = plugin.preferences().getString("target", null)
                        plugin.preferences().edit().remove("target").apply()
                        result.success(stored?.let { JsonValues.unwrap(JSONTokener(it).nextValue()) })
                        return
                    }
                    "openSettings" -> {
                        // Opening settings succeeds even when there is no binding or activity and
                        // nothing opens.
                        val binding = plugin.binding
                        if (binding != null) {
                            val activity = (binding as ActivityPluginBinding).activity as Activity?
                            if (activity != null) {
                                val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                activity.startActivity(
                                        intent.putExtra(
                                                "android.provider.extra.APP_PACKAGE",
                                                plugin.context.packageName
                                        )
                                )
                            }
                        }
                        result.success(null)
                        return
                    }
                    "state" -> {
                        result.success(plugin.state())
                        return
                    }
                    "requestPermission" -> {
                        val activity = (plugin.binding as ActivityPluginBinding?)?.activity
                        // Without support, the stored `accepted` flag or an activity, no prompt is
                        // shown, and the current state is returned.
                        if (plugin.isSupported() &&
                                plugin.preferences().getBoolean("accepted", false) &&
                                activity != null
                        ) {
                            // Only one permission request may be pending at a time; a second one
                            // gets `permission_busy`.
                            if (plugin.pendingPermissionResult != null) {
                                result.error("permission_busy", null, null)
                                return
                            }
                            // Below API 33, or when the permission is already granted, the state
                            // is returned without asking.
                            if (Build.VERSION.SDK_INT >= 33 &&
                                    activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") !=
                                            PackageManager.PERMISSION_GRANTED
                            ) {
                                // Once asked and declined for good, only the settings screen can grant it.
                                if (plugin.preferences().getBoolean("asked", false) &&
                                        !activity.shouldShowRequestPermissionRationale(
                                                "android.permission.POST_NOTIFICATIONS"
                                        )
                                ) {
                                    val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                    activity.startActivity(
                                            intent.putExtra(
                                                    "android.provider.extra.APP_PACKAGE",
                                                    plugin.context.packageName
                                            )
                                    )
                                    result.success(plugin.state())
                                    return
                                }
                                // Both the pending result and the `asked` flag are recorded before
                                // the request. For example, on the first call `asked` is false, so
                                // the request is made. If the user later declines for good,
                                // `asked` is true and no rationale is shown, so the settings
                                // screen opens instead.
                                plugin.pendingPermissionResult = result
                                plugin.preferences().edit().putBoolean("asked", true).apply()
                                activity.requestPermissions(
                                        arrayOf("android.permission.POST_NOTIFICATIONS"),
                                        9167
                                )
                                return
                            }
                            result.success(plugin.state())
                            return
                        }
                        result.success(plugin.state())
                        return
                    }
                    "configurePush" -> {
                        val arguments = call.arguments as? Map<*, *>
                        val accepted = arguments?.get("privacyAccepted") == true
                        val owner = arguments?.get("ownerId") as? String
                        val providers = arguments?.get("providers") as? Map<*, *>
                        // FCM is chosen only when the caller's providers map has `fcm` set to true
                        // and Play services reports success (0). Otherwise the provider is JPush.
                        val provider =
                                if (providers?.get("fcm") == true &&
                                        ServicesAvailability.getInstance().isGooglePlayServicesAvailable(
                                                plugin.context,
                                                ServicesAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE
                                        ) == 0
                                ) {
                                    "fcm"
                                } else {
                                    "jpush"
                                }
                        // With no providers map, consent is assumed. For example, `{fcm: true}`
                        // without Play services picks JPush, and `providers["jpush"]` is null, so
                        // consent is false and push is disabled.
                        val providerConsent = providers == null || providers[provider] == true
                        // Push is enabled only when privacy is accepted, `enabled` is exactly
                        // true, an owner is given and the chosen provider has consent.
                        val enabled =
                                accepted &&
                                        arguments?.get("enabled") == true &&
                                        !owner.isNullOrEmpty() &&
                                        providerConsent
                        // Shown FCM notifications belong to the previous owner or a disabled setup.
                        if (plugin.preferences().getString("owner", null) != owner || !enabled) {
                            // Notifications whose tag starts with `fcm:` are cancelled when the
                            // owner changed or push is disabled. Other notifications stay.
                            val manager = plugin.context.getSystemService(NotificationManager::class.java)!!
                            manager.activeNotifications
                                    .filter { it.tag?.startsWith("fcm:") == true }
                                    .forEach { notification: StatusBarNotification ->
                                        manager.cancel(notification.tag, notification.id)
                                    }
                        }
                        // All four values are written together with `apply`, which saves
                        // asynchronously.
                        plugin.preferences()
                                .edit()
                                .putBoolean("accepted", accepted)
                                .putBoolean("enabled", enabled)
                                .putString("owner", owner)
                                .putString("provider", provider)
                                .apply()
                        // FCM registration is stopped when FCM is not the provider or when push is
                        // disabled.
                        if (provider != "fcm" || !enabled) {
                            pushsupport.FcmRegistration.stopPushForProvider(plugin.context)
                        }
                        // When JPush was started and privacy was withdrawn or the provider
                        // changed, push is stopped, collection consent is revoked and the started
                        // flag is cleared. When JPush is only disabled, push stops but the flag
                        // and consent stay. Nothing in this branch starts JPush.
                        if (PushPlugin.jpushStarted && (!accepted || provider != "jpush")) {
                            JPushInterface.stopPush(plugin.context)
                            JCollectionAuth.setAuth(plugin.context, false)
                            PushPlugin.jpushStarted = false
                        } else if (PushPlugin.jpushStarted && !enabled) {
                            JPushInterface.stopPush(plugin.context)
                        }
                        result.success(null)
                        return
                    }
                    else -> {}
                }
                // Only unknown method names fall through to here; every handled case returned
                // above.
                result.notImplemented()
                return
            }
            else -> {
                val bridge = target as RecordingBridge
                val arguments = call.arguments
                // Every method here needs a string `owner`. Without one, even an unknown method
                // gets `recording_unavailable`.
                val owner = (arguments as? Map<*, *>)?.get("owner") as? String
                if (owner == null) {
                    result.error("recording_unavailable", null, null)
                } else {
                    val method = call.method as String
                    if (method == "start") {
                        // Start needs a lifecycle owner that is at least `RESUMED` and a granted
                        // `RECORD_AUDIO` permission. Any failure ends in `recording_unavailable`
                        // below.
                        val lifecycleOwner = bridge.activity as? androidx.lifecycle.LifecycleOwner
                        if (lifecycleOwner != null) {
                            val registry = lifecycleOwner.lifecycle
                            if (registry != null) {
                                val state = registry.currentState
                                if (state != null && state >= androidx.lifecycle.Lifecycle.State.RESUMED) {
                                    if (bridge.context.checkSelfPermission("android.permission.RECORD_AUDIO") ==
                                                    PackageManager.PERMISSION_GRANTED
                                    ) {
                                        val session = RecordingService.sessionTracker
                                        // Only a 32-character lowercase hex owner is passed to the service.
                                        val pattern = Pattern.compile("^[0-9a-f]{32}\$")
                                        // A badly formed owner and a session already held by
                                        // another owner both get `recording_busy`. For example, an
                                        // uppercase hex id is refused even when the service is
                                        // idle.
                                        if (pattern.matcher(owner).matches() && session.owner == null) {
                                            // The owner is claimed before the service starts, and
                                            // `result` is kept in `pendingResult` to be answered
                                            // later.
                                            session.owner = owner
                                            bridge.sessionId = owner
                                            bridge.pendingResult = result
                                            // The receiver is given a main-looper handler along
                                            // with the bridge and the owner.
                                            val handler = Handler(Looper.getMainLooper())
                                            val receiver = RecordingResultReceiver(bridge, owner, handler)
                                            try {
                                                val locale = (arguments as? Map<*, *>)?.get("locale") as? String
                                                val intent =
                                                        Intent(bridge.context, RecordingService::class.java)
                                                                .putExtra("owner", owner)
                                                                .putExtra("result", receiver)
                                                // Only `zh-CN` and `en` are passed on as a locale.
                                                // Any other value is left out, not rejected.
                                                if (locale in listOf("zh-CN", "en")) {
                                                    intent.putExtra("locale", locale)
                                                }
                                                // No answer is sent here; `pendingResult` holds
                                                // `result` for later.
                                                bridge.context.startForegroundService(intent)
                                                return
                                            } catch (e: Exception) {
                                                // The service never ran, so its release path never frees the owner.
                                                session.releaseOwner(owner)
                                                bridge.endRecordingSession(owner, true)
                                                return
                                            }
                                        }
                                        result.error("recording_busy", null, null)
                                        return
                                    }
                                }
                            }
                        }
                        result.error("recording_unavailable", null, null)
                    } else if (method == "stop") {
                        // Stop always succeeds, whether or not this owner holds a session.
                        bridge.endRecordingSession(owner, false)
                        result.success(null)
                    } else {
                        result.notImplemented()
                    }
                }
                return
            }
        }
    }

    /**
     * Returns the granted health permissions to the caller as a string list extra with
     * `RESULT_OK`, even when the set is empty, and then closes the activity.
     */
    override fun onActivityResult(value: Set<String>) {
        val activity: Activity = target as HealthPermissionActivity
        @Suppress("UNCHECKED_CAST") val granted = value as Set<String>
        activity.setResult(
                Activity.RESULT_OK,
                Intent().putStringArrayListExtra("health.permissions.granted", ArrayList(granted))
        )
        activity.finish()
    }

    /**
     * Answers a finished task according to `kind`. Kinds 0 to 4 map failures through
     * `AuthExceptions`, kinds 9 and 10 pass the raw exception, and kinds 21, 22 and the default
     * only release or finish their target.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            0 -> {
                val result = target as PigeonResult
                if (task.isSuccessful) {
                    val session = task.result as MultiFactorSession
                    val id = UUID.randomUUID().toString()
                    // The session is stored under a random UUID, and only that id is sent back to
                    // Dart.
                    MultiFactorPlugin.sessions[id] = session
                    val pigeon = PigeonMultiFactorSession()
                    if (id != null) {
                        pigeon.id = id
                        result.success(pigeon)
                    } else {
                        Failures.throwNullField("Nonnull field \"id\" is null.")
                    }
                } else {
                    result.error(AuthExceptions.fromException(task.exception))
                }
            }
            1 -> {
                val result = target as PigeonResult
                if (task.isSuccessful) {
                    // Kinds 1 and 2 ignore the task's value and only report success.
                    result.complete()
                } else {
                    result.error(AuthExceptions.fromException(task.exception))
                }
            }
            2 -> {
                val result = target as PigeonResult
                if (task.isSuccessful) {
                    result.complete()
                } else {
                    result.error(AuthExceptions.fromException(task.exception))
                }
            }
            3 -> {
                val result = target as PigeonResult
                if (task.isSuccessful) {
                    // The sign-in result is converted to user info by `Conversions.toUserInfo`.
                    result.success(Conversions.toUserInfo(task.result as SignInResult))
                } else {
                    result.error(AuthExceptions.fromException(task.exception))
                }
            }
            4 -> {
                val result = target as PigeonResult
                if (task.isSuccessful) {
                    val secret = task.result as TotpSecret
                    // The whole secret is cached in `TotpSecrets.secrets` under its secret key.
                    // Only its plain fields are copied to the pigeon object.
                    TotpSecrets.secrets[secret.secretKey] = secret
                    val codeInterval = secret.codeInterval.toLong()
                    val codeLength = secret.codeLength.toLong()
                    val secretKey = secret.secretKey
                    val algorithm = secret.algorithm
                    val deadline = secret.deadline
                    val pigeon = PigeonTotpSecret()
                    pigeon.codeInterval = codeInterval
                    pigeon.codeLength = codeLength
                    pigeon.deadline = deadline
                    pigeon.algorithm = algorithm
                    if (secretKey != null) {
                        pigeon.secretKey = secretKey
                        result.success(pigeon)
                    } else {
                        Failures.throwNullField("Nonnull field \"secretKey\" is null.")
                    }
                } else {
                    result.error(AuthExceptions.fromException(task.exception))
                }
            }
            9 -> {
                val result = target as PigeonResult
                if (task.isSuccessful) {
                    result.complete()
                } else {
                    // Kinds 9 and 10 pass the exception without mapping it to an auth error; kind
                    // 10 returns the task's value as it is.
                    result.error(task.exception)
                }
            }
            10 -> {
                val result = target as PigeonResult
                if (task.isSuccessful) {
                    result.success(task.result)
                } else {
                    result.error(task.exception)
                }
            }
            // Kinds 21 and 22 act the same whether the task succeeded or failed. `trySetResult`
            // does nothing when the completion is already set.
            21 -> ServiceIntents.release(target as Intent)
            22 -> (target as WorkItem).completion.trySetResult(null)
            else -> (target as ScheduledFuture<*>).cancel(false)
        }
    }

    /**
     * Any failure is reported as `AUTHORIZE_FAILURE` with the exception's message, which may be
     * null, and no details.
     */
    override fun onFailure(exception: Exception) {
        val callback = target as AuthorizationCallback
        val message = exception.message
        val code = ErrorCode.AUTHORIZE_FAILURE
        PlatformCalls.completeWithError(callback, BridgeError(code, message, null))
    }

    /**
     * Here `target` must be a one-argument function, and the success value is passed to it
     * unchanged.
     */
    override fun onSuccess(value: Any?) {
        @Suppress("UNCHECKED_CAST")
        (target as (Any?) -> Unit).invoke(value)
    }

    /**
     * `kind` 19 checks an id returned by the task. Every other `kind` reads a registration bundle.
     */
    override fun then(task: Task<Any?>): Any? {
        when (kind) {
            19 -> {
                // A failed task is rethrown wrapped in `ExecutionException`. On success, the
                // method returns the expected string, not the task's value.
                val expected = target as String
                if (!task.isSuccessful) {
                    throw ExecutionException(task.exception)
                }
                val result = task.result as String?
                if (TextUtils.isEmpty(result) || !result!!.endsWith(expected)) {
                    throw ExecutionException(IllegalArgumentException("Unexpected Error: FID NOT matching!"))
                }
                return expected
            }
            else -> {
                // `getResult(IOException::class.java)` rethrows an `IOException` from a failed
                // task directly.
                val bundle = task.getResult(IOException::class.java) as Bundle?
                if (bundle != null) {
                    // The keys are checked in order. A `registration_id` wins over `unregistered`,
                    // and either value is returned as it is.
                    var value = bundle.getString("registration_id")
                    if (value != null) {
                        return value
                    }
                    value = bundle.getString("unregistered")
                    if (value != null) {
                        return value
                    }
                    val error = bundle.getString("error")
                    // "RST" becomes `INSTANCE_ID_RESET`. Any other error text is thrown as it is.
                    // A bundle with none of the three keys is logged with a stack trace and
                    // reported as `SERVICE_NOT_AVAILABLE`.
                    if ("RST" != error) {
                        if (error != null) {
                            Failures.throwIo(error)
                        } else {
                            Log.w("FirebaseMessaging", "Unexpected response: $bundle", Throwable())
                            Failures.throwIo("SERVICE_NOT_AVAILABLE")
                        }
                    } else {
                        Failures.throwIo("INSTANCE_ID_RESET")
                    }
                } else {
                    // A null bundle is also reported as `SERVICE_NOT_AVAILABLE`.
                    Failures.throwIo("SERVICE_NOT_AVAILABLE")
                }
                return null
            }
        }
    }
}
