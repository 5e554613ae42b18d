/*
 * Runs one of twelve tasks picked by caseId, each casting target, value and extra to the types it
 * needs, so a caller must pass arguments in the order and types of its case or run() throws
 * ClassCastException. Cases 0 to 10 map to fixed tasks and any other id handles a messaging
 * intent. The tasks touch playback queues, audio release, web view channel callbacks, a health
 * token, device sessions, event scheduling, a calendar dialog, auth tokens and device data. Only
 * the case-7 task reads scheduleCallback, which the four-argument constructor sets.
 */
package tasks

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.media.AudioTrack
import android.os.Handler
import android.os.Parcel
import android.os.RemoteException
import android.view.ContextThemeWrapper
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.e0_2
import audio.AudioTrackReleaser
import backends.BackendAdapter
import app.billing.DeviceDataPlugin
import bridge.AuthBridge
import app.bridge.AuthErrorMapper
import app.bridge.CompletionCallback
import bridge.TokenConverter
import app.calendar.CalendarPlugin
import app.calendar.DatePickClickListener
import app.calendar.Destination
import app.calendar.DialogCancelListener
import app.calendar.DialogShowListener
import app.calendar.CalendarSession
import app.calendar.TimestampGetter
import app.calendar.TimestampSetter
import com.google.android.datatransport.TransportScheduleCallback as ScheduleCallback
import channels.ReplyChannel
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessagingService
import app.connectivity.ReviewButtonListener
import device.AccessoryLink
import device.DeviceHandler
import device.DeviceRequest
import health.PermissionTokenService
import health.TokenCallbackProxy
import kotlin.jvm.internal.Ref.LongRef
import lists.FrozenList
import lists.ListBuilder
import logging.LogHelper
import app.media.MediaHelper
import app.billing.DeviceDataPlugin.PendingRequest
import queue.PeriodQueueTracker
import scheduling.EventScheduler
import scheduling.SendTask
import sink.AudioSinkEvents
import source.PeriodId
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import users.UserLookup
import webview.ChannelError
import app.webview.ChannelHandler
import webview.InstanceRegistry
import webview.ReplyHandler
import webview.WebClientBridge
import java.io.Serializable
import java.util.TimeZone

/** Runs one of several tasks, chosen by [caseId], on the given arguments. */
class TaskRunner(
    val caseId: Int,
    val target: Any?,
    val value: Any?,
    val extra: Any?,
) : Runnable {

    override fun run() {
        // Any caseId outside 0 to 10, negative ones included, falls through to
        // handleMessagingIntent.
        when (caseId) {
            0 -> updatePeriodQueue()
            1 -> releaseAudioTrack()
            2 -> sendClientCertRequest()
            3 -> sendRequestLoading()
            4 -> storePermissionToken()
            5 -> refreshDeviceSession()
            6 -> writeToAccessory()
            7 -> scheduleEvent()
            8 -> showEventDialog()
            9 -> sendIdToken()
            10 -> finishDeviceDataRequest()
            else -> handleMessagingIntent()
        }
    }

    private fun updatePeriodQueue() {
        val owner = target as PlaybackOwner
        val builder = value as ListBuilder
        val periodId = extra as PeriodId
        val state = owner.collector
        val providers = builder.build()
        val scope = state.tracker
        val player = state.player
        // The tracker's queue is replaced by the built provider list on every run, whatever it
        // held before.
        scope.queue = FrozenList.of(providers)
        // With an empty list, playing and reading keep their earlier values; otherwise the first
        // provider becomes playing and the given period becomes reading.
        if (providers.isNotEmpty()) {
            scope.playing = providers[0]
            scope.reading = periodId
        }
        // A current period that is already set is kept; it is only looked up from the player,
        // queue, playing entry and period when missing.
        if (scope.current == null) {
            scope.current = PeriodQueueTracker.findCurrent(
                player,
                scope.queue,
                scope.playing,
                scope.period,
            )
        }
        scope.updateTimelines((player as PlaybackEngine).currentTimeline())
    }

    private fun releaseAudioTrack() {
        val track = target as AudioTrack
        val handler = value as Handler
        val release = extra as AudioSinkEvents
        // The finally block runs even when flush or release throws, so the release event and the
        // counter decrement still happen before the exception leaves.
        try {
            track.flush()
            track.release()
        } finally {
            // The release event is posted only while the handler's looper thread is still alive.
            if (handler.looper.thread.isAlive) {
                handler.post(e0_2(release, 10))
            }
            // The counter is changed under releaseLock; the release that brings it to zero shuts
            // the executor down and clears it, so with two pending releases the first leaves 1 and
            // the second ends the executor.
            synchronized(AudioTrackReleaser.releaseLock) {
                AudioTrackReleaser.pendingReleaseCount--
                if (AudioTrackReleaser.pendingReleaseCount == 0) {
                    val current = AudioTrackReleaser.releaseExecutor
                    current.shutdown()
                    AudioTrackReleaser.releaseExecutor = null
                }
            }
        }
    }

    private fun sendClientCertRequest() {
        val wrapper = target as WebClientBridge
        val webView = value as WebView
        val request = extra as ClientCertRequest
        // The non-null assertion throws NullPointerException when the bridge has no api.
        val api = wrapper.api!!
        val callback = ChannelHandler(2)
        val messenger = api.messenger
        val instanceManager = messenger.instances as InstanceRegistry
        // A bridge missing from the instance registry never reaches the channel; the callback gets
        // a missing-instance-error instead.
        if (!instanceManager.contains(wrapper)) {
            callback.invoke(ChannelError(
                "missing-instance-error",
                "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.",
                "",
            ))
        } else {
            // The bridge, web view and request go out as one list, and the reply is routed to the
            // callback through a ReplyHandler with id 11.
            ReplyChannel(
                messenger.channelMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
                messenger.codec(),
                null,
            ).send(listOf(wrapper, webView, request), ReplyHandler(callback, 11))
        }
    }

    /**
     * Same flow as the client certificate case, but on the requestLoading channel and with reply
     * handler id 12.
     */
    private fun sendRequestLoading() {
        val wrapper = target as WebClientBridge
        val webView = value as WebView
        val request = extra as WebResourceRequest
        val api = wrapper.api!!
        val callback = ChannelHandler(2)
        val messenger = api.messenger
        val instanceManager = messenger.instances as InstanceRegistry
        if (!instanceManager.contains(wrapper)) {
            callback.invoke(ChannelError(
                "missing-instance-error",
                "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.",
                "",
            ))
        } else {
            ReplyChannel(
                messenger.channelMessenger,
                "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading",
                messenger.codec(),
                null,
            ).send(listOf(wrapper, webView, request), ReplyHandler(callback, 12))
        }
    }

    private fun storePermissionToken() {
        val tokenService = target as PermissionTokenService
        val token = value as String
        val callbackProxy = extra as TokenCallbackProxy
        // Mode 0 is MODE_PRIVATE, and commit writes the token synchronously before the binder call
        // is made.
        tokenService.context
            .getSharedPreferences("PermissionTokenManager.healthdata", 0)
            .edit()
            .putString("token", token)
            .commit()
        try {
            val data = Parcel.obtain()
            try {
                data.writeInterfaceToken("androidx.health.platform.client.impl.sdkservice.ISetPermissionTokenCallback")
                // Flag 1 is FLAG_ONEWAY, so the call does not wait for the callback and no reply
                // parcel is passed.
                callbackProxy.binder.transact(1, data, null, 1)
            } finally {
                // Recycling in finally returns the parcel even when transact throws.
                data.recycle()
            }
        } catch (remote: RemoteException) {
            LogHelper.report("HealthDataSdkService#setPermissionToken failed: ", remote.message, "b")
        }
    }

    private fun refreshDeviceSession() {
        val wrapper = target as DeviceHandler
        val token = value as String
        val request = extra as DeviceRequest
        val connection = wrapper.connection
        // The non-null assertion throws when the connection has no client.
        val client = connection.client!!
        val session = client.session
        client.token = token
        // The request's action is registered under its id and the session marked dirty only when
        // handler() returns one; the refresh below runs in both cases.
        val action = request.handler()
        if (action != null) {
            session.registry.table.entries.put(request.id(), action)
            session.dirty = true
        }
        session.refresh()
    }

    private fun writeToAccessory() {
        val accessory = target as AccessoryLink
        val data = value as ByteArray
        // Any exception from the write is caught and dropped, so the caller gets no sign of it.
        try {
            accessory.output.write(data)
        } catch (ignored: Exception) {
        }
    }

    private fun scheduleEvent() {
        val scheduler = target as EventScheduler
        val transportContext = value as TransportContext
        val backendName = transportContext.backendName
        val event = extra as EventInternal
        val logger = EventScheduler.logger
        try {
            val transportFactory = scheduler.registry.get(backendName)
            // With an unregistered backend the event is dropped after a warning, and the schedule
            // callback gets the exception.
            if (transportFactory == null) {
                val message = "Transport backend '$backendName' is not registered"
                logger.warning(message)
                scheduleCallback?.onSchedule(IllegalArgumentException(message))
            } else {
                // The event is prepared by the backend adapter and handed to the scheduler's guard
                // executor as a SendTask; a null passed to the callback means scheduling
                // succeeded.
                val encoded = (transportFactory as BackendAdapter).prepare(event)
                scheduler.guard.execute(SendTask(0, scheduler, transportContext, encoded))
                scheduleCallback?.onSchedule(null)
            }
        } catch (error: Exception) {
            logger.warning("Error scheduling event " + error.message)
            scheduleCallback?.onSchedule(error)
        }
    }

    private fun showEventDialog() {
        val plugin = target as CalendarPlugin
        val request = value as CalendarSession
        val result = extra as Serializable?
        if (plugin.pending !== request) return
        // After the identity check, which drops a request no longer pending, a plugin not in the
        // foreground ends the request as cancelled with interrupted.
        if (!plugin.foreground) {
            plugin.finish(request, CalendarPlugin.cancelledResult("interrupted"))
            return
        }
        // A failed query arrives as null, which counts as no destinations. The request then fails
        // as "unavailable" or "permission_denied", depending on calendar permission.
        val destinations = result as List<Destination>?
        if (destinations.isNullOrEmpty()) {
            plugin.finish(
                request,
                CalendarPlugin.failedResult(
                    if (plugin.hasCalendarPermission()) "unavailable" else "permission_denied",
                ),
            )
            return
        }
        // Without an activity binding or activity, the dialog has no host, so the request ends as
        // interrupted.
        val binding = plugin.activityBinding
        val host: Activity? = if (binding == null) null else binding.activity
        if (host == null) {
            plugin.finish(request, CalendarPlugin.cancelledResult("interrupted"))
            return
        }
        val now = System.currentTimeMillis()
        val details = request.draft
        // An expired draft or a host window without focus also ends the request as interrupted
        // rather than showing the dialog.
        if (now >= details.expiresAt || !host.hasWindowFocus()) {
            plugin.finish(request, CalendarPlugin.cancelledResult("interrupted"))
            return
        }
        // The state becomes editing only after every check has passed.
        request.state = "editing"
        val themed = ContextThemeWrapper(host, android.R.style.Theme_Material_Light_Dialog_Alert)
        val content = LinearLayout(themed).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is 20dp converted to pixels: at density 2.0, gap is 40, giving 40 left and
            // right and 20 top and bottom.
            val gap = (20 * resources.displayMetrics.density).toInt()
            setPadding(gap, gap / 2, gap, gap / 2)
        }
        // Each label switches to Chinese when the draft's chinese flag is set.
        val titleInput = CalendarPlugin.addEditText(themed, content, if (details.chinese) "标题" else "Title", details.title, 200)
        val destinationNames = destinations.map { it.name }
        val spinner = Spinner(themed).apply {
            adapter = ArrayAdapter(themed, android.R.layout.simple_spinner_dropdown_item, destinationNames)
            // The first destination flagged primary is preselected; if none is, indexOfFirst gives
            // -1 and index 0 is used.
            setSelection(destinations.indexOfFirst { it.primary }.takeIf { it >= 0 } ?: 0)
        }
        content.addView(spinner)
        // The start and end times sit in LongRef holders shared by the getters, setters and the
        // show listener, so a date picked through a button is what the show listener later reads.
        val selectedStart = LongRef()
        selectedStart.element = details.start
        val selectedEnd = LongRef()
        selectedEnd.element = details.end
        val startName = if (details.chinese) "开始" else "Start"
        val startGetter = TimestampGetter(selectedStart, 0)
        val startSetter = TimestampSetter(selectedStart, 0)
        val startButton = Button(themed).apply {
            setOnClickListener(
                DatePickClickListener(
                    plugin,
                    request,
                    themed,
                    startGetter,
                    startSetter,
                    this,
                    startName,
                ),
            )
        }
        CalendarPlugin.setDateButtonText(startButton, startName, startGetter)
        content.addView(startButton)
        val endName = if (details.chinese) "结束" else "End"
        val endGetter = TimestampGetter(selectedEnd, 1)
        val endSetter = TimestampSetter(selectedEnd, 1)
        val endButton = Button(themed).apply {
            setOnClickListener(
                DatePickClickListener(
                    plugin,
                    request,
                    themed,
                    endGetter,
                    endSetter,
                    this,
                    endName,
                ),
            )
        }
        CalendarPlugin.setDateButtonText(endButton, endName, endGetter)
        content.addView(endButton)
        // The default time zone id is shown as plain text under the date buttons.
        content.addView(TextView(themed).apply { text = TimeZone.getDefault().id })
        val locationInput = CalendarPlugin.addEditText(themed, content, if (details.chinese) "地点" else "Location", details.location, 300)
        val notesInput = CalendarPlugin.addEditText(themed, content, if (details.chinese) "备注" else "Notes", details.notes, 2000)
        val error = TextView(themed)
        content.addView(error)
        val dialog = AlertDialog.Builder(themed)
            .setTitle(if (details.chinese) "添加到日历" else "Add to calendar")
            .setView(ScrollView(themed).apply { addView(content) })
            .setPositiveButton(if (details.chinese) "保存" else "Save", null)
            .setNegativeButton(if (details.chinese) "取消" else "Cancel", ReviewButtonListener(2, plugin, request))
            .setOnCancelListener(DialogCancelListener(0, plugin, request))
            .create()
        // The dialog is stored on the request before it is shown.
        request.dialog = dialog
        dialog.setOnShowListener(
            DialogShowListener(
                dialog,
                titleInput,
                notesInput,
                locationInput,
                spinner,
                error,
                request,
                destinations,
                selectedStart,
                selectedEnd,
                plugin,
            ),
        )
        dialog.show()
    }

    private fun sendIdToken() {
        val auth = target as AuthBridge
        val callback = value as CompletionCallback
        val forceRefresh = extra as Boolean?
        val user = UserLookup.current(auth)
        // With no current user, the callback gets the no-user error and no token is requested.
        if (user == null) {
            callback.error(AuthErrorMapper.noUser())
            return
        }
        try {
            // A null forceRefresh throws NullPointerException inside the try, so it reaches the
            // callback as a mapped error.
            val refresh: Boolean = forceRefresh!!
            // Tasks.await blocks until the token task ends and throws IllegalStateException on the
            // main thread; both that and a failed task are mapped by the catch.
            val tokenMap = TokenConverter.convert(
                Tasks.await(user.getIdToken(refresh)),
            )
            callback.success(tokenMap)
        } catch (error: Exception) {
            callback.error(AuthErrorMapper.fromException(error))
        }
    }

    private fun finishDeviceDataRequest() {
        val plugin = target as DeviceDataPlugin
        val request = value as PendingRequest
        val types = extra as ArrayList<String>
        // A request that is no longer the plugin's pending one is ignored.
        if (plugin.pendingRequest !== request) return
        // The status is no_data for an empty type list and ready otherwise, so one type such as
        // "steps" gives ready.
        plugin.finishRequest(
            request,
            MediaHelper.buildStatusMap(
                request.parameters,
                if (types.isEmpty()) "no_data" else "ready",
                types,
                null,
                null,
            ),
        )
    }

    private fun handleMessagingIntent() {
        val service = target as FirebaseMessagingService
        val intent = value as Intent
        val completion = extra as TaskCompletionSource<Any?>
        try {
            // The completion is set even if handleIntent throws, so waiters are released, and the
            // exception still propagates.
            service.handleIntent(intent)
        } finally {
            // The result is null whatever handleIntent did, so waiters learn only that handling
            // ended.
            completion.setResult(null)
        }
    }

    /** The case-7 runner's schedule callback, told whether the event was scheduled. */
    private var scheduleCallback: ScheduleCallback? = null

    /**
     * This builds a case-7 runner, with event becoming extra.
     */
    constructor(
        target: EventScheduler?,
        transportContext: TransportContext?,
        result: ScheduleCallback?,
        event: EventInternal?,
    ) : this(7, target, transportContext, event) {
        // The primary constructor's property initializers run before this body, so this assignment
        // is not overwritten by the null initializer.
        scheduleCallback = result
    }
}
