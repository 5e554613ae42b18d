/*
 * Adapts one class to several callback interfaces, and the constructor's kind number chooses which
 * behaviour each callback runs against target. As a transport critical section it either clears
 * dropped-event logging state or reschedules uploads. As a Tasks listener it turns Firebase Auth
 * task outcomes into CompletionCallback or VoidCallback replies. As a Flutter MethodCallHandler it
 * serves three plugins: a metadata query, a calendar-event flow that waits for permission, and an
 * authorization handler that validates input before it opens a browser or shows a confirmation
 * dialog. In every mode target is cast to the type that mode needs, so a kind paired with the
 * wrong target fails with ClassCastException.
 */
package app.channel

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.net.Uri
import android.os.CancellationSignal
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.ContextThemeWrapper
import android.widget.ScrollView
import android.widget.TextView
import app.bridge.AuthActionCode
import app.bridge.AuthErrorMapper
import app.bridge.AuthOperation
import app.bridge.AuthOperationResult
import app.bridge.CompletionCallback
import app.bridge.CredentialRegistry
import app.bridge.ProviderNotLinkedException
import app.bridge.TypefaceCompatBase as UserMapper
import app.bridge.VoidCallback
import app.calendar.CalendarPlugin
import app.calendar.CalendarQueryTask
import app.calendar.CalendarRequest
import app.calendar.CalendarSession
import app.calendar.DialogCancelListener
import app.connectivity.AuthorizationHandler
import app.connectivity.ReviewButtonListener
import app.connectivity.ReviewEntryComparator
import app.connectivity.ReviewStrings
import io.flutter.plugin.common.MethodCall
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import contexts.EventContext
import dispatch.ResultDispatcher
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard.CriticalSection
import handlers.ContextScheduler
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import holders.LogStorageHolder
import listeners.ResultListener
import logging.ThrowHelper
import parsing.LongParser
import payloads.Payload
import queries.QueryFunction
import com.google.firebase.auth.ActionCodeResult as ActionCodeResponse
import com.google.firebase.auth.AuthResult as AuthResultResponse
import com.google.firebase.auth.ActionCodeEmailInfo as EmailActionResponse
import com.google.firebase.auth.GetTokenResult as TokenResponse
import io.flutter.plugin.common.MethodChannel
import selectors.StringKeySelector
import thermal.plugin.ThermalPlugin
import kotlin.Pair as KeyValue
import java.net.URI
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Objects
import java.util.UUID
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared implementation of several callback interfaces; [kind] selects the behaviour and
 * [target] is the object that behaviour works on.
 */
class ChannelHandler(
    val target: Any,
    val kind: Int,
) : ResultListener,
    MethodCallHandler,
    CriticalSection<Any?>,
    OnCompleteListener<Any>,
    OnSuccessListener<Any?> {
    /**
     * Runs inside the transport synchronization guard. Kind 1 resets dropped-event bookkeeping and
     * every other kind reschedules uploads; both branches return null.
     */
    override fun execute(): Any? {
        when (kind) {
            1 -> {
                val storage = (target as LogStorageHolder).storage
                val database: SQLiteDatabase = storage.getDatabase()
                // The delete and the timestamp update are one transaction, so they commit together
                // or not at all. If either statement throws, setTransactionSuccessful is skipped
                // and endTransaction in the finally block rolls both back.
                database.beginTransaction()
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    // The current clock time is joined into the SQL text, so the stored
                    // last-upload time is the moment this section ran.
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + storage.clock.getTime())
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }

            else -> {
                val scheduler = target as ContextScheduler
                // Each transport context the storage query returns is handed to the uploader with
                // the arguments 1 and false. An empty result schedules nothing.
                for (transportContext in scheduler.storage.query(QueryFunction(11)) as Iterable<TransportContext>) {
                    scheduler.uploader.schedule(transportContext, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Ignores kind: target must always be an EventContext, and its handler is passed to
     * ResultDispatcher with the request id and payload unchanged.
     */
    override fun dispatchResult(
        requestId: Long,
        payload: Payload,
    ) {
        ResultDispatcher.dispatch(requestId, payload, (target as EventContext).handler)
    }

    /**
     * Groups kinds by the shape of the successful task result: no value, user info built from an
     * AuthResult, a plain string, an action-code description, or a token string. Any failure is
     * turned into the callback's error through AuthErrorMapper. Kinds outside the listed ones
     * report to a VoidCallback.
     */
    override fun onComplete(task: Task<Any>) {
        when (kind) {
            // On success these kinds reply with no value. On failure the task's exception is
            // passed through AuthErrorMapper first.
            8, 12, 18, 19, 21 -> {
                val completionCallback = target as CompletionCallback
                val registry = CredentialRegistry.registry
                if (!task.isSuccessful) {
                    completionCallback.error(AuthErrorMapper.fromException(task.exception))
                    return
                } else {
                    completionCallback.success()
                    return
                }
            }

            // Same reply shape as the group above.
            28 -> {
                val completionCallback = target as CompletionCallback
                if (!task.isSuccessful) {
                    completionCallback.error(AuthErrorMapper.fromException(task.exception))
                    return
                } else {
                    completionCallback.success()
                    return
                }
            }

            // On success the result must be an AuthResult, which UserMapper converts into the user
            // info sent back. A task that yields another type throws ClassCastException here
            // instead of replying.
            9, 10, 11, 14, 16, 17, 20 -> {
                val completionCallback2 = target as CompletionCallback
                val registry = CredentialRegistry.registry
                if (task.isSuccessful) {
                    completionCallback2.success(UserMapper.toUserInfo(task.result as AuthResultResponse))
                    return
                } else {
                    completionCallback2.error(AuthErrorMapper.fromException(task.exception))
                    return
                }
            }

            // Same conversion as the preceding group.
            23, 24, 25, 26 -> {
                val completionCallback2 = target as CompletionCallback
                if (task.isSuccessful) {
                    completionCallback2.success(UserMapper.toUserInfo(task.result as AuthResultResponse))
                    return
                } else {
                    completionCallback2.error(AuthErrorMapper.fromException(task.exception))
                    return
                }
            }

            // The successful result is sent on unchanged as a String.
            13 -> {
                val completionCallback = target as CompletionCallback
                val registry = CredentialRegistry.registry
                if (task.isSuccessful) {
                    completionCallback.success(task.result as String)
                } else {
                    completionCallback.error(AuthErrorMapper.fromException(task.exception))
                }
            }

            // Describes an email action code. The numeric operation is mapped to AuthOperation;
            // codes 3 and anything not listed map to null.
            15 -> {
                val completionCallback = target as CompletionCallback
                val registry = CredentialRegistry.registry
                if (task.isSuccessful) {
                    val result = task.result as ActionCodeResponse
                    val operationCode = result.operation
                    val operation = when (operationCode) {
                        0 -> AuthOperation.PASSWORD_RESET
                        1 -> AuthOperation.VERIFY_EMAIL
                        2 -> AuthOperation.RECOVER_EMAIL
                        4 -> AuthOperation.EMAIL_SIGN_IN
                        5 -> AuthOperation.VERIFY_AND_CHANGE_EMAIL
                        6 -> AuthOperation.REVERT_SECOND_FACTOR_ADDITION
                        else -> null
                    }
                    val info = result.info
                    var email: String? = null
                    val previousEmail: String?
                    if (info != null && operationCode == 1 || operationCode == 0) {
                        email = info!!.getEmail()
                        previousEmail = null
                    } else if (operationCode != 2 && operationCode != 5) {
                        previousEmail = null
                    } else {
                        // For codes 2 and 5 a missing info object throws NullPointerException here
                        // before the cast.
                        Objects.requireNonNull(info)
                        val emailInfo = info as EmailActionResponse
                        email = emailInfo.email
                        previousEmail = emailInfo.previousEmail
                    }
                    val data = AuthActionCode()
                    data.email = email
                    data.previousEmail = previousEmail
                    val operationResult = AuthOperationResult()
                    // The reply carries both the operation and the email data. An unmapped
                    // operation code reaches the throw instead, so no success reply is sent.
                    if (operation != null) {
                        operationResult.operation = operation
                        operationResult.data = data
                        completionCallback.success(operationResult)
                    } else {
                        ThrowHelper.throwIllegalState("Nonnull field \"operation\" is null.")
                    }
                } else {
                    completionCallback.error(AuthErrorMapper.fromException(task.exception))
                }
            }

            22 -> {
                val completionCallback = target as CompletionCallback
                val registry = CredentialRegistry.registry
                if (task.isSuccessful) {
                    // Only the token string is returned, not the other fields of the token result.
                    completionCallback.success((task.result as TokenResponse).token)
                } else {
                    completionCallback.error(AuthErrorMapper.fromException(task.exception))
                }
            }

            // On success the reply is user info built from the AuthResult. On failure the
            // exception message decides the error type.
            27 -> {
                val completionCallback = target as CompletionCallback
                if (task.isSuccessful) {
                    completionCallback.success(UserMapper.toUserInfo(task.result as AuthResultResponse))
                    return
                } else {
                    val exception = task.exception
                    // Asserts that both the exception and its message are non-null. A message
                    // containing this sentence becomes a ProviderNotLinkedException with code
                    // NO_SUCH_PROVIDER; every other failure goes through the normal mapper.
                    if (exception!!.message!!.contains("User was not linked to an account with the given provider.")) {
                        completionCallback.error(
                            ProviderNotLinkedException(
                                "NO_SUCH_PROVIDER",
                                "User was not linked to an account with the given provider.",
                                null
                            )
                        )
                    } else {
                        completionCallback.error(AuthErrorMapper.fromException(exception))
                    }
                    return
                }
            }

            else -> {
                // Catch-all kinds report to a VoidCallback: an error with the mapped exception, or
                // success with no value.
                val voidCallback = target as VoidCallback
                if (!task.isSuccessful) {
                    voidCallback.error(AuthErrorMapper.fromException(task.exception))
                    return
                }

                voidCallback.success()
            }
        }
    }

    /**
     * target must be a one-argument function. The success result is passed to it and its return
     * value is dropped.
     */
    override fun onSuccess(result: Any?) {
        (target as (Any?) -> Any?).invoke(result)
    }

    /**
     * Kind 3 serves plugin metadata, kind 5 serves the calendar plugin, and every other kind
     * serves the authorization handler.
     */
    override fun onMethodCall(
        methodCall: MethodCall,
        resultCallback: MethodChannel.Result,
    ) {
        when (kind) {
            3 -> {
                val thermalPlugin = target as ThermalPlugin
                // Only "appMetadata" is answered, with the plugin's metadata; every other method
                // gets notImplemented.
                if (methodCall.method as String != "appMetadata") {
                    resultCallback.notImplemented()
                    return
                }
                resultCallback.success(thermalPlugin.metadata)
            }

            5 -> {
                val calendarPlugin = target as CalendarPlugin
                val method = methodCall.method as String
                // "cancel" ends any pending calendar session with the reason "interrupted" and
                // replies null at once.
                if (method == "cancel") {
                    calendarPlugin.cancelWithReason("interrupted")
                    resultCallback.success(null)
                } else if (method == "execute") {
                    val args = methodCall.arguments
                    val map = args as? Map<*, *>
                    val currentTimeMillis = System.currentTimeMillis()
                    // A request is built only when the arguments form a map whose kind is
                    // "calendar_create", and notes and location are each either absent or a
                    // String. The title must also be a String, and start, end and expiresAt must
                    // all parse through LongParser. Any failed step makes the whole request null.
                    val calendarRequest =
                        if (map != null && map["kind"] == "calendar_create" && (!map.containsKey("notes") || (map["notes"] is String)) && (!map.containsKey(
                                "location"
                            ) || (map["location"] is String))
                        ) {
                            val rawTitle = (map["title"] as? String)
                            if (rawTitle == null) {
                                null
                            } else {
                                // Surrounding whitespace is trimmed from the title before it is
                                // stored.
                                val title = rawTitle.trim().toString()
                                val start = LongParser.parse(map["start"])
                                if (start == null) {
                                    null
                                } else {
                                    val end = LongParser.parse(map["end"])
                                    if (end == null) {
                                        null
                                    } else {
                                        // Missing notes or location become empty strings rather
                                        // than null.
                                        val notes = (map["notes"] as? String) ?: ""
                                        val location = (map["location"] as? String) ?: ""
                                        val expiresAt =
                                            LongParser.parse(map["expiresAt"])
                                        if (expiresAt == null) {
                                            null
                                        } else {
                                            val languageCode =
                                                map["languageCode"] as? String
                                            // Any language code starting with "zh", such as
                                            // "zh-CN" or "zh-TW", switches the request to Chinese.
                                            val chinese =
                                                languageCode != null && languageCode.startsWith("zh")
                                            val calendarRequest = CalendarRequest(
                                                title,
                                                start,
                                                end,
                                                notes,
                                                location,
                                                expiresAt,
                                                chinese
                                            )
                                            // A request is dropped if CalendarRequest rejects it
                                            // or if it has already expired. For example, an
                                            // expiresAt equal to the current millisecond counts as
                                            // expired.
                                            if (!calendarRequest.isValid() || expiresAt <= currentTimeMillis) null else calendarRequest
                                        }
                                    }
                                }
                            }
                        } else {
                            null
                        }
                    val activityBinding = calendarPlugin.activityBinding
                    val activity = if (activityBinding != null) activityBinding.activity else null
                    // Starts a session only when there is a valid request, no other session is
                    // pending, and the activity is attached, in the foreground, not finishing and
                    // has window focus. Otherwise the reply is a success value holding
                    // failedResult("unavailable"), not a channel error.
                    if (calendarRequest != null && calendarPlugin.pending == null && activity != null && calendarPlugin.foreground && !activity.isFinishing && activity.hasWindowFocus()) {
                        // The session keeps the Flutter result, so the reply is deferred until the
                        // session finishes. It starts in the "permission" state with a fresh
                        // cancellation signal.
                        val pendingQuery = CalendarSession()
                        pendingQuery.draft = calendarRequest
                        pendingQuery.result = resultCallback
                        pendingQuery.state = "permission"
                        pendingQuery.cancellation = CancellationSignal()
                        // Storing the session here makes any later execute call fail the "no
                        // pending session" check until this one is cleared.
                        calendarPlugin.pending = pendingQuery
                        val calendarQueryTask =
                            CalendarQueryTask(
                                calendarPlugin,
                                pendingQuery,
                                2
                            )
                        // The timeout is posted for the time left until expiresAt, measured again
                        // at this point. For example, an expiry 5000 ms ahead schedules the task
                        // about 5000 ms later. A negative value can only come from time spent
                        // since the earlier expiry check.
                        calendarPlugin.handler.postDelayed(
                            calendarQueryTask,
                            calendarRequest.expiresAt - System.currentTimeMillis()
                        )
                        pendingQuery.timeout = calendarQueryTask
                        // With calendar permission already granted, loading starts at once.
                        // Otherwise both read and write permissions are requested with code 7421,
                        // and the session stays pending meanwhile.
                        if (calendarPlugin.hasCalendarPermission()) {
                            calendarPlugin.loadCalendars(pendingQuery)
                        } else {
                            activity.requestPermissions(
                                arrayOf(
                                    "android.permission.READ_CALENDAR",
                                    "android.permission.WRITE_CALENDAR"
                                ), 7421
                            )
                        }
                    } else {
                        resultCallback.success(CalendarPlugin.failedResult("unavailable"))
                    }
                } else {
                    resultCallback.notImplemented()
                }
            }

            else -> {
                // Handles four channel methods: cancel, configureContext, authorize and review.
                // All other names reply notImplemented.
                val authorizationHandler = target as AuthorizationHandler
                val arguments = methodCall.arguments
                when (methodCall.method as String) {
                    "cancel" -> {
                        // Resets the handler and replies null right away.
                        authorizationHandler.reset()
                        resultCallback.success(null)
                    }

                    "configureContext" -> {
                        val map = arguments as? Map<*, *>
                        val str2 = map?.get("contextId") as? String
                        // The context id must be exactly 32 lowercase hex characters. An uppercase
                        // or shorter id is rejected with "invalid_context" and the handler state
                        // is not touched.
                        if (str2 == null || !Pattern.compile(
                                "[a-f0-9]{32}"
                            ).matcher(str2).matches()
                        ) {
                            resultCallback.error("invalid_context", null, null)
                            return
                        }
                        // Only a literal Boolean true counts as clear; the string "true" does not.
                        val clear =
                            map != null && ((map["clear"] as? Boolean) == true)
                        val contextId = authorizationHandler.contextId
                        // Clearing resets the handler only when the id matches the current
                        // context; a different id is ignored. Setting a new id resets the handler
                        // and stores the id, while repeating the current id changes nothing.
                        if (clear) {
                            if (contextId == str2) {
                                authorizationHandler.reset()
                                authorizationHandler.contextId = null
                            }
                        } else {
                            if (contextId != str2) {
                                authorizationHandler.reset()
                                authorizationHandler.contextId = str2
                            }
                        }
                        resultCallback.success(null)
                    }

                    // Names other than authorize and review end here; the two known names fall
                    // through to the shared branch below.
                    !in listOf(
                        *arrayOf(
                            "authorize",
                            "review"
                        )
                    ) -> {
                        resultCallback.notImplemented()
                    }

                    else -> {
                        val activityBinding = authorizationHandler.activityBinding
                        val activity = if (activityBinding != null) activityBinding.activity else null
                        // Only one authorize or review can be pending at a time. Each also needs
                        // an attached, non-finishing activity; otherwise the reply is the error
                        // "unavailable".
                        if (authorizationHandler.pendingResult != null || activity == null || !authorizationHandler.attached || activity.isFinishing) {
                            resultCallback.error("unavailable", null, null)
                            return
                        }
                        val args = (arguments as? Map<*, *>) ?: emptyMap<Any?, Any?>()
                        // This branch handles "review": it shows the given arguments in a
                        // confirmation dialog and sends the reply later, from the dialog
                        // listeners.
                        if (methodCall.method != "authorize") {
                            val operationId = (args["operationId"] as? String)
                            val argumentMap = args["arguments"] as? Map<*, *>
                            // The operation id must be canonical UUID text, meaning 36 characters
                            // that come back unchanged through UUID.fromString. Uppercase hex
                            // fails because UUID.toString prints lowercase.
                            val operationIdValid = if (operationId != null && operationId.length == 36) {
                                runCatching {
                                    UUID.fromString(operationId).toString() == operationId
                                }.getOrDefault(false)
                            } else {
                                false
                            }
                            // The arguments must be a map with only String keys whose JSON form is
                            // at most 262144 bytes in UTF-8. If serialization throws, the
                            // arguments count as invalid.
                            val argumentsValid = operationIdValid && argumentMap != null && argumentMap.keys.all { it is String } && runCatching {
                                JSONObject(argumentMap).toString().toByteArray(Charsets.UTF_8).size <= 256 * 1024
                            }.getOrDefault(false)
                            // Invalid review input gets a success reply with status "failed" and
                            // reason "unavailable", not a channel error.
                            if (!argumentsValid || argumentMap == null) {
                                resultCallback.success(
                                    mapOf(
                                        KeyValue("status", "failed"),
                                        KeyValue("reason", "unavailable")
                                    )
                                )
                                return
                            }
                            val entries = argumentMap.entries
                            val capacity = entries.size
                            // Copies the arguments in their original order with String keys, using
                            // a starting capacity of at least 16.
                            val mutableMap = LinkedHashMap<String, Any?>(if (capacity < 16) 16 else capacity)
                            for (entry in entries) {
                                mutableMap.put(entry.key as String, entry.value)
                            }
                            val languageCode = args["languageCode"]
                            // Unlike the calendar branch, only the exact code "zh" selects Chinese
                            // here; "zh-CN" gets English text.
                            val chinese = languageCode == "zh"

                            // Renders an argument value as readable text for the review dialog.
                            fun displayText(obj: Any): String {
                                return when (obj) {
                                    is String -> obj
                                    is Boolean -> if (obj) {
                                        if (chinese) "是" else "Yes"
                                    } else {
                                        if (chinese) "否" else "No"
                                    }

                                    is List<*> -> if (obj.all { it is String }) obj.joinToString(
                                        ", "
                                    ) else JSONArray(obj).toString(2)

                                    is Map<*, *> -> JSONObject(obj).toString(2)
                                    else -> obj.toString()
                                }
                            }

                            val lineFold = "\n"
                            val spannableStringBuilder =
                                SpannableStringBuilder()
                            val labels = ReviewStrings.labels
                            val shownArguments = LinkedHashMap<String, Any?>()
                            // Drops entries that would add nothing to the dialog: null, empty
                            // strings, empty lists or maps, and is_html in all cases. It also
                            // drops user_id equal to "me", save_to_sent_items equal to true and
                            // include_signature equal to false. For example,
                            // include_signature=true is kept.
                            for ((str2, second) in mutableMap.entries) {
                                if (second != null && second != "" && (second !is List<*> || second.isNotEmpty()) && (second !is Map<*, *> || second.isNotEmpty()) && ((str2 != "is_html") && (str2 != "user_id" || second != "me") && (str2 != "save_to_sent_items" || second != true) && (str2 != "include_signature" || second != false))) {
                                    shownArguments.put(str2, second)
                                }
                            }
                            val keySelector = StringKeySelector(10)
                            // Keys are ordered by ReviewEntryComparator built on
                            // StringKeySelector(10), not by their original order.
                            val sortedKeys = shownArguments.keys.sortedWith(ReviewEntryComparator(keySelector))
                            val collectionSizeOrDefault = sortedKeys.size
                            val arrayList = ArrayList<KeyValue<String, String>>(collectionSizeOrDefault)
                            for (key in sortedKeys as Iterable<String>) {
                                // A label is a pair whose first item is used for Chinese and
                                // second for English. A key with no label is shown as the raw key.
                                val keyValue = (labels as Map<*, *>)[key] as KeyValue<*, *>?
                                arrayList.add(
                                    KeyValue(
                                        (if (keyValue == null) null else if (chinese) keyValue.first else keyValue.second) as String? ?: key,
                                        displayText(
                                            mutableMap.getValue(key)!!
                                        )
                                    )
                                )
                            }
                            arrayList.forEach { keyValue ->
                                val title = keyValue.first as String
                                val messageContent = keyValue.second as String
                                // The bold span covers the title and its newline. Each value
                                // follows on the next line and ends with a blank line before the
                                // next entry.
                                val length = spannableStringBuilder.length
                                spannableStringBuilder.append(title).append(lineFold)
                                spannableStringBuilder.setSpan(
                                    StyleSpan(Typeface.BOLD),
                                    length,
                                    spannableStringBuilder.length,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                                spannableStringBuilder.append(messageContent).append("\n\n")
                            }
                            // Converts 16 dp to pixels for the padding; for example, a density of
                            // 2.0 gives 32 px.
                            val dp = (16 * activity.getResources().getDisplayMetrics().density).toInt()
                            val contextThemeWrapperVar =
                                ContextThemeWrapper(
                                    activity,
                                    android.R.style.Theme_Material_Light_Dialog_Alert
                                )
                            val textView =
                                TextView(contextThemeWrapperVar).apply {
                                    text = spannableStringBuilder
                                    textSize = 16.0f
                                    setTextIsSelectable(true)
                                    setPadding(dp, dp, dp, dp)
                                }
                            // The result is stored before the dialog appears, so overlapping calls
                            // fail the pending check. The button listeners get the operation id
                            // and send the reply later.
                            authorizationHandler.pendingResult = resultCallback
                            // The dialog title comes from the "title" argument, or a localized
                            // default when it is absent or not a String.
                            authorizationHandler.dialog =
                                AlertDialog.Builder(
                                    contextThemeWrapperVar
                                ).setTitle(
                                    (args["title"] as? String) ?: (if (chinese) "确认操作" else "Review action")
                                ).setView(ScrollView(contextThemeWrapperVar).apply {
                                    addView(
                                        textView
                                    )
                                }).setNegativeButton(
                                    if (chinese) "取消" else "Cancel",
                                    ReviewButtonListener(0, authorizationHandler, operationId)
                                ).setPositiveButton(
                                    if (chinese) "确认" else "Confirm",
                                    ReviewButtonListener(1, authorizationHandler, operationId)
                                ).setOnCancelListener(
                                    DialogCancelListener(1, authorizationHandler, operationId)
                                ).create().apply {
                                    // Touches outside the dialog do not dismiss it. Back-button
                                    // cancellation goes to DialogCancelListener, which has the
                                    // same operation id.
                                    setCanceledOnTouchOutside(false)
                                    show()
                                }
                            return
                        }
                        // This branch handles "authorize": it opens the given URL in a browser
                        // after validation.
                        val url = args["url"] as? String
                        val attemptId = args["attemptId"] as? String
                        // The attempt id uses the same canonical UUID check as the review
                        // operation id.
                        val attemptIdValid = if (attemptId != null && attemptId.length == 36) {
                            runCatching {
                                UUID.fromString(attemptId).toString() == attemptId
                            }.getOrDefault(false)
                        } else {
                            false
                        }
                        // The URL must parse, use https, have no user-info part, and point at the
                        // fixed domain or one of its subdomains. For example, an http scheme, a
                        // "user@" prefix or a parse error all give false.
                        if (!attemptIdValid || url == null || !runCatching {
                                val uri = URI(url)
                                val host = uri.host
                                if (host != null && uri.scheme == "https" && uri.userInfo == null && (host == "composio.dev" || host.endsWith(".composio.dev"))
                                ) {
                                    return@runCatching true
                                }
                                return@runCatching false
                            }.getOrDefault(false)) {
                            // Rejected input gets a success reply holding completed=false, not a
                            // channel error.
                            resultCallback.success(
                                Collections.singletonMap(
                                    "completed",
                                    false
                                )
                            )
                            return
                        }
                        // The result and attempt id are stored, and both origin flags are cleared,
                        // before the browser opens. That way, state from an earlier attempt cannot
                        // complete this one.
                        authorizationHandler.pendingResult = resultCallback
                        authorizationHandler.attemptId = attemptId
                        authorizationHandler.fromBrowser = false
                        authorizationHandler.fromDialog = false
                        // The URL is opened with a VIEW intent in the BROWSABLE category. If
                        // startActivity throws, for example because no app can handle the URL, the
                        // handler completes the stored result at once with completed=false.
                        try {
                            activity.startActivity(
                                Intent(
                                    "android.intent.action.VIEW", Uri.parse(url)
                                ).addCategory("android.intent.category.BROWSABLE")
                            )
                        } catch (e: Exception) {
                            authorizationHandler.complete(Collections.singletonMap("completed", false))
                        }
                    }
                }
            }
        }
    }
}
