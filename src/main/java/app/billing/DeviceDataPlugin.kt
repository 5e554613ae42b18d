/*
 * Serves a Flutter method channel that reports and requests access to health, calendar, contacts,
 * location and motion sources, and runs one read from them at a time. Dart sends configure first.
 * readSource then checks each read against that configuration, a resumed activity, any other
 * pending read, source support, a stop flag per owner, device and source, and permission. It then
 * hands the read to a coroutine, location or sensor listeners, or a single-thread executor. A
 * dispatched read is held in pendingRequest with a 15-second timeout, and only finishRequest
 * clears it. Permission prompts are tracked separately in pendingPermissionRequest, and lifecycle
 * callbacks keep resumed current and cancel outstanding work.
 */
package app.billing

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Address
import android.location.Geocoder
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import app.device.sources.PermissionCheckCoroutine
import app.health.HealthSyncCoroutine
import app.media.MediaHelper.buildStatusMap
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

// Flutter plugin that reads device-local sources (health, calendar events, location, motion sensors, contacts).
class DeviceDataPlugin : FlutterPlugin, ActivityAware, PluginRegistry.RequestPermissionsResultListener, PluginRegistry.ActivityResultListener, Application.ActivityLifecycleCallbacks {
  /**
   * One in-flight read. It holds the copied parameters, the result to reply on, and a signal that
   * finishRequest cancels. It also holds an optional cleanup action, such as cancelling a job or
   * removing listeners, run on finish, and the timeout runnable removed from mainHandler on
   * finish.
   */
  data class PendingRequest(
    val parameters: LinkedHashMap<String, Any?>,
    val result: MethodChannel.Result,
    val cancellationToken: CancellationSignal = CancellationSignal(),
    var action: (() -> Unit)? = null,
    var timeout: Runnable? = null,
  )

  /**
   * Set in onAttachedToEngine. context reads through it, so context and the lazy permissions
   * handler can only be used after attachment.
   */
  private lateinit var engine: FlutterPlugin.FlutterPluginBinding
  lateinit var channel: MethodChannel
  var activityBinding: ActivityPluginBinding? = null
  /**
   * Set by onAttachedToActivity and onActivityResumed, and cleared on pause and detach. Reads and
   * permission prompts are refused while it is false.
   */
  var resumed = false
  /**
   * Null until Dart calls configure. ownerId or deviceId can be null inside it if Dart omitted
   * them, and sourceStopKey then embeds "null".
   */
  private var config: Map<String, Any?>? = null
  /** True once Dart has configured the owner and device that reads belong to. */
  val accountRequested: Boolean
    get() = config != null
  /**
   * Holds only the health permission coroutine, which cancelPending cancels.
   */
  private var activeJob: Job? = null
  /**
   * Source and Dart result of the single outstanding prompt. A second request gets in_progress
   * until this one is answered or cancelled.
   */
  var pendingPermissionRequest: Pair<String, MethodChannel.Result>? = null
  /**
   * While set, readSource answers any other read with cancelled, so at most one read is dispatched
   * at a time.
   */
  var pendingRequest: PendingRequest? = null

  /**
   * Timeouts, sensor stop timers and location callbacks are posted here, so they run on the main
   * thread like the channel handler.
   */
  val mainHandler = Handler(Looper.getMainLooper())
  /**
   * A single thread, so reads handed to QueryRunnable run one after another.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * SupervisorJob keeps a failing child from cancelling the scope. Main.immediate runs launched
   * code without a redispatch when already on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Created on first use by a health status or support check, which needs the engine attached.
   */
  val permissions by lazy { HealthConnectHandler(context) }

  val context: Context
    get() = engine.applicationContext

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    engine = binding
    (context as Application).registerActivityLifecycleCallbacks(this)
    // Lets other code reach the live instance without keeping it alive. Detach clears it only if
    // it still points here.
    instanceRef = WeakReference(this)
    channel = MethodChannel(binding.binaryMessenger, "whiteboard/apple-device").also {
      it.setMethodCallHandler { call, result ->
        when (call.method) {
          "configure" -> {
            // Refusing while a read is pending keeps that read's owner, device and stop key fixed
            // until it ends.
            if (pendingRequest != null) return@setMethodCallHandler result.error("busy", "Device operation already active.", null)
            // Each configure replaces the whole map.
            config = mapOf("ownerId" to call.argument<String>("ownerId"), "deviceId" to call.argument<String>("deviceId"))
            result.success(true)
          }
          "permissionStatus" -> result.success(permissionStatus(call.argument<String>("source") ?: return@setMethodCallHandler result.error("invalid", "source is required.", null)))
          "requestPermission" -> {
            val source = call.argument<String>("source") ?: return@setMethodCallHandler result.error("invalid", "source is required.", null)
            // Unknown sources get an unavailable status rather than a channel error.
            if (source !in supportedSources) return@setMethodCallHandler result.success(mapOf("status" to "unavailable"))
            if (pendingPermissionRequest != null) return@setMethodCallHandler result.error("in_progress", "Device permission already requested.", null)
            val binding = activityBinding
            if (!resumed || binding == null) return@setMethodCallHandler result.error("activity_required", "A foreground activity is required.", null)
            // Stored before the prompt starts, so the result callbacks can find and answer it.
            pendingPermissionRequest = source to result
            if (source == "health") {
              // The health prompt runs on IO. On an exception, denied is posted to the main
              // thread, and it replies only if the health prompt is still pending.
              activeJob = scope.launch(Dispatchers.IO) {
                try {
                  with(PermissionCheckCoroutine()) { requestPermissions(binding.activity, result, null) }
                } catch (e: Exception) {
                  mainHandler.post { completeHealthPermission("denied") }
                }
              }
            } else {
              // The request code here is the one onRequestPermissionsResult matches. Location asks
              // for both coarse and fine permission.
              binding.activity.requestPermissions(when (source) {
                "event" -> arrayOf(Manifest.permission.READ_CALENDAR)
                "contacts" -> arrayOf(Manifest.permission.READ_CONTACTS)
                "location" -> arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                else -> emptyArray()
              }, 52716)
            }
          }
          "read" -> {
            // Arguments that are not a map give an invalid error.
            val arguments = call.arguments<Map<*, *>>() ?: return@setMethodCallHandler result.error("invalid", "Operation parameters are missing.", null)
            val parameters = LinkedHashMap<String, Any?>()
            // Entries with non-string keys are dropped, and insertion order is kept.
            arguments.forEach { (key, value) -> if (key is String) parameters[key] = value }
            // Channel reads always pass localityOnly as false.
            readSource(parameters, result, false)
          }
          "cancel" -> {
            // Replies null even when nothing was pending.
            cancelPending()
            result.success(null)
          }
          else -> result.notImplemented()
        }
      }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    if (requestCode != 52717) return false
    // A cancelled or failed result yields an empty set, and a missing extra counts as no grants.
    val granted = if (resultCode == Activity.RESULT_OK) (data?.getStringArrayListExtra("health.permissions.granted") ?: emptyList<String>()).toSet() else emptySet()
    // Only an approved permission that is in permissions.getPermissionsFor(null) counts. A grant
    // of READ_HEALTH_DATA_HISTORY alone still reports "denied", and so does a cancelled or failed
    // activity result.
    completeHealthPermission(if (granted.any { permissions.getPermissionsFor(null).contains(it) && !it.endsWith("READ_HEALTH_DATA_HISTORY") }) "authorized" else "denied")
    return true
  }

  /**
   * The grant array is not inspected. The status is recomputed through permissionStatus, so for
   * location a coarse grant alone reports authorized.
   */
  override fun onRequestPermissionsResult(requestCode: Int, names: Array<String>, grantResults: IntArray): Boolean {
    if (requestCode != 52716) return false
    val request = pendingPermissionRequest
    pendingPermissionRequest = null
    if (request != null) {
      // Both not_determined and unavailable are reported to Dart as denied.
      request.second.success(mapOf("status" to if (permissionStatus(request.first) != "authorized") "denied" else "authorized"))
    }
    return true
  }

  /**
   * Replies only to a pending health prompt, so a late posted denied after the activity result has
   * answered, or a prompt for another source, is a no-op.
   */
  fun completeHealthPermission(status: String) {
    val request = pendingPermissionRequest
    if (request == null || request.first != "health") return
    pendingPermissionRequest = null
    request.second.success(mapOf("status" to status))
  }

  /**
   * The checks run in this order: busy or unconfigured, unsupported, stopped, health dispatch,
   * catalog, permission, then argument checks. Only reads that pass every check are stored and
   * timed. localityOnly is only forwarded to QueryRunnable.
   */
  fun readSource(arguments: Map<String, Any?>, result: MethodChannel.Result, localityOnly: Boolean) {
    // Copied so that later changes to the caller's map do not reach the request.
    val parameters = LinkedHashMap(arguments)
    // A missing source becomes an empty string, which fails the supportedSources check and reports
    // unavailable.
    val source = parameters["source"] as? String ?: ""
    val request = PendingRequest(parameters, result)
    // These early replies never set pendingRequest, so they need no finishRequest.
    if (config == null || !resumed || pendingRequest != null) {
      return result.success(buildStatusMap(parameters, "cancelled"))
    }
    if (source !in supportedSources || !isSourceSupported(source)) {
      return result.success(buildStatusMap(parameters, "unavailable"))
    }
    // The stop flag is kept per owner, device and source in private preferences, for example under
    // the key "o1:d1:health".
    if (context.getSharedPreferences(stopPreferences, Context.MODE_PRIVATE).getBoolean(sourceStopKey(source), false)) {
      return result.success(buildStatusMap(parameters, "disabled"))
    }
    val operation = parameters["operation"] as? String
    // Health goes straight to its coroutine and skips the catalog, permission and motion checks
    // below.
    if (source == "health") {
      pendingRequest = request
      val timeout = Runnable { finishRequest(request, buildStatusMap(parameters, "timed_out")) }
      mainHandler.postDelayed(timeout, 15000)
      request.timeout = timeout
      // LAZY start means request.action is assigned before the coroutine body can run on this
      // thread under Main.immediate.
      val job = scope.launch(start = CoroutineStart.LAZY) { HealthSyncCoroutine(this@DeviceDataPlugin, parameters, request, null, 3).invoke(this) }
      request.action = { job.cancel() }
      job.start()
      return
    }
    // The catalog comes from a bundled asset. It needs no permission, sets no pendingRequest and
    // has no timeout.
    if (operation == "catalog") {
      val text = context.assets.open("AndroidDeviceCatalog.json").bufferedReader().use { it.readText() }
      val json = JSONObject(text)
      val operations = json.getJSONObject("operations").getJSONArray(source)
      val statuses = (0 until operations.length()).map { index ->
        val item = operations.getString(index)
        // For device_motion, this lists each reference frame whose sensor exists on the device.
        val availability = if (item == "device_motion") {
          listOf("arbitrary", "magnetic_north").filter { frame -> sensorManager()?.getDefaultSensor(sensorTypeFor(item, frame)!!) != null }
        } else emptyList()
        val available = when {
          item == "device_motion" -> availability.isNotEmpty()
          // Operations of non-motion sources other than heading count as available. The two
          // geocoding operations count only when a Geocoder backend is present. Motion operations
          // and heading depend on their sensor.
          source != "motion" && item != "heading" -> if (item in listOf("geocode", "reverse_geocode")) Geocoder.isPresent() else true
          else -> sensorTypeFor(item, "arbitrary")?.let { type -> sensorManager()?.getDefaultSensor(type) != null } == true
        }
        // readGrant repeats the source's current permissionStatus on every row.
        mapOf("operation" to item, "sdk" to json.getString("sdk"), "deviceAvailability" to if (available) "available" else "unavailable", "readGrant" to permissionStatus(source)) +
          (if (item == "device_motion") mapOf("referenceFrames" to availability) else emptyMap())
      }
      val offset = ((parameters["offset"] as? Number)?.toInt() ?: 0).coerceIn(0, 100_000)
      val limit = ((parameters["limit"] as? Number)?.toInt() ?: 50).coerceIn(1, 200)
      // Worked example: with 7 rows, offset 5 and limit 50 give 2 records, and nextOffset is null
      // because 2+5 is not below 7. With offset 0 and limit 3, nextOffset is 3.
      val records = statuses.drop(offset).take(limit)
      return result.success(buildStatusMap(parameters, if (records.isEmpty()) "no_data" else "ready", records, nextOffset = if (records.size + offset < statuses.size) records.size + offset else null))
    }
    // The permission check comes after the catalog branch, so the catalog still works without a
    // grant.
    if (permissionStatus(source) != "authorized") return result.success(buildStatusMap(request.parameters, "permission_required"))
    // Only offset paging is accepted, and any cursor is rejected.
    if (parameters["cursor"] != null) return result.success(buildStatusMap(request.parameters, "unavailable", reason = "use_offset_pagination"))
    // Motion reads are live samples, so time-range arguments are rejected here and a positive
    // offset on the next line.
    if (source == "motion" && listOf("start", "end", "lookbackDays", "relativeRange").any { parameters[it] != null }) return result.success(buildStatusMap(request.parameters, "unavailable", reason = "live_sensors_do_not_provide_history"))
    if (source == "motion" && ((parameters["offset"] as? Number)?.toInt() ?: 0) > 0) return result.success(buildStatusMap(request.parameters, "unavailable", reason = "live_sensors_do_not_provide_history"))
    // A reference frame other than arbitrary is accepted only for device_motion.
    if (source == "motion" && operation != "device_motion" && (parameters["referenceFrame"] as? String ?: "arbitrary") != "arbitrary") {
      return result.success(buildStatusMap(request.parameters, "unavailable", reason = "reference_frame_applies_to_device_motion_only"))
    }
    // From here every path must end in finishRequest to clear pendingRequest. The 15-second
    // timeout ends the read if nothing else does.
    pendingRequest = request
    val timeout = Runnable { finishRequest(request, buildStatusMap(parameters, "timed_out")) }
    mainHandler.postDelayed(timeout, 15000)
    request.timeout = timeout
    if (source == "location" && operation == "position") {
      // The authorized check needs only coarse permission, so precise accuracy also requires the
      // fine grant.
      if (parameters["accuracy"] == "precise" && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        return finishRequest(request, buildStatusMap(request.parameters, "permission_required", reason = "precise_location_not_granted"))
      }
      val manager = context.getSystemService(LocationManager::class.java)!!
      // Only the network and GPS providers that are enabled are used.
      val providers = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER).filter { manager.isProviderEnabled(it) }
      if (providers.isEmpty()) return finishRequest(request, buildStatusMap(request.parameters, "unavailable"))
      val listener = LocationUpdateListener(this, request, ArrayList(providers), manager)
      // The action is set before registering, so finishRequest removes updates on every exit,
      // including the catch branches.
      request.action = { manager.removeUpdates(listener) }
      try {
        // A 0 ms and 0 m threshold requests every fix, delivered on the main looper.
        providers.forEach { manager.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper()) }
      } catch (e: SecurityException) {
        finishRequest(request, buildStatusMap(request.parameters, "permission_required"))
      } catch (e: Exception) {
        finishRequest(request, buildStatusMap(request.parameters, "unavailable"))
      }
      return
    }
    // && binds tighter than ||, so this branch covers every motion read plus location heading.
    if (source == "motion" || source == "location" && operation == "heading") {
      val sensorOperation = parameters["operation"]
      val frameName = parameters["referenceFrame"] as? String ?: "arbitrary"
      // An unknown operation or frame gives unavailable. For example, device_motion with
      // "true_north" maps to null.
      val type = sensorTypeFor(sensorOperation, frameName) ?: run {
        finishRequest(request, buildStatusMap(request.parameters, "unavailable"))
        return
      }
      val manager = sensorManager()
      val sensor = manager?.getDefaultSensor(type)
      if (manager == null || sensor == null) return finishRequest(request, buildStatusMap(request.parameters, "unavailable"))
      // Clamped to 0–5 s. At 0, no stop timer is posted, and the read ends through the listener or
      // the 15-second timeout.
      val duration = ((request.parameters["durationSeconds"] as? Number)?.toDouble() ?: 0.0).coerceIn(0.0, 5.0)
      // Clamped to 0.025–1.0 s with a 0.05 s default, which becomes a 50,000 µs sampling period
      // when registering.
      val interval = ((parameters["intervalSeconds"] as? Number)?.toDouble() ?: 0.05).coerceIn(0.025, 1.0)
      // Shared with the listener, and the stop runnable reports whatever it holds.
      val samples = arrayListOf<Any?>()
      val stop = Ref.ObjectRef<Runnable?>()
      val listener = SensorListener(this, request, Ref.LongRef().apply { element = Long.MIN_VALUE }, interval, sensor, sensorOperation, type, samples, duration)
      // The action is assigned before registering, so a failed registration below still runs it
      // through finishRequest. The stop reference is filled in afterwards.
      request.action = SensorUnregisterAction(manager, listener, stop, this)
      if (!manager.registerListener(listener, sensor, (interval * 1_000_000).toInt())) return finishRequest(request, buildStatusMap(request.parameters, "unavailable"))
      if (duration > 0) {
        val stopRunnable = Runnable {
          finishRequest(request, buildStatusMap(request.parameters, if (samples.isEmpty()) "no_data" else "ready", samples))
        }
        // For example, 2.5 s becomes 2500 ms, always within the 15-second timeout because duration
        // is at most 5 s.
        mainHandler.postDelayed(stopRunnable, (duration * 1000).toLong())
        stop.element = stopRunnable
      }
      return
    }
    // All other authorized reads run on the single-thread executor.
    executor.execute(QueryRunnable(source, this, request, parameters, localityOnly))
  }

  /**
   * IOException from the Geocoder calls propagates to the caller.
   */
  @Throws(IOException::class)
  fun geocode(parameters: LinkedHashMap<String, Any?>, localityOnly: Boolean): LinkedHashMap<String, Any?> {
    // Without a Geocoder backend, the result is unavailable before any lookup.
    if (!Geocoder.isPresent()) return buildStatusMap(parameters, "unavailable")
    val geocoder = Geocoder(context)
    // A missing or non-typed address or coordinate gives failed, and any other operation gives
    // unavailable.
    val addresses: List<Address>? = when (parameters["operation"]) {
      "geocode" -> {
        val address = parameters["address"] as? String ?: return buildStatusMap(parameters, "failed")
        geocoder.getFromLocationName(address, 10)
      }
      "reverse_geocode" -> {
        val latitude = parameters["latitude"] as? Number ?: return buildStatusMap(parameters, "failed")
        val longitude = parameters["longitude"] as? Number ?: return buildStatusMap(parameters, "failed")
        // A locality-only lookup asks for 1 result, and a full lookup asks for up to 10.
        geocoder.getFromLocation(latitude.toDouble(), longitude.toDouble(), if (localityOnly) 1 else 10)
      }
      else -> return buildStatusMap(parameters, "unavailable")
    }
    // A null address list is treated as empty and reported as no_data.
    val results = addresses ?: emptyList()
    val status = if (results.isEmpty()) "no_data" else "ready"
    if (localityOnly) {
      // Each row carries only the address's locality, which may be null.
      return buildStatusMap(parameters, status, results.map { mapOf("locality" to it.locality) })
    }
    return buildStatusMap(parameters, status, results.map { address ->
      mapOf(
        "latitude" to address.latitude,
        "longitude" to address.longitude,
        "coordinateSystem" to "WGS84",
        "address" to (0..address.maxAddressLineIndex).map { address.getAddressLine(it) },
        "countryCode" to address.countryCode,
        "sdk" to "android.location.Geocoder",
      )
    })
  }

  /**
   * The identity check turns late timers, listeners or duplicate finishes into no-ops.
   * pendingRequest is cleared before the cleanup runs, so re-entrant calls return early.
   */
  fun finishRequest(request: PendingRequest, payload: Map<String, Any?>) {
    if (pendingRequest !== request) return
    pendingRequest = null
    request.timeout?.let(mainHandler::removeCallbacks)
    request.action?.invoke()
    request.cancellationToken.cancel()
    // The payload is measured as UTF-8 JSON. Anything over 64,000 bytes is replaced by failed with
    // reason transport_limit.
    val size = JSONObject(payload).toString().toByteArray(Charsets.UTF_8).size
    request.result.success(if (size <= 64_000) payload else buildStatusMap(request.parameters, "failed", reason = "transport_limit"))
  }

  /**
   * Returns unavailable for unsupported sources. Health is queried through runBlocking on the
   * calling thread. A missing runtime grant reports not_determined, never denied, and location
   * needs only the coarse grant.
   */
  fun permissionStatus(source: String): String {
    if (!isSourceSupported(source)) return "unavailable"
    if (source == "health") return runBlocking { permissions.getAuthorizationStatus() }
    if (source == "event" && context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) return "not_determined"
    if (source == "contacts" && context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return "not_determined"
    if (source == "location" && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return "not_determined"
    return "authorized"
  }

  /**
   * Motion counts as supported if any of its four operation sensors, or the rotation vector,
   * exists.
   */
  fun isSourceSupported(source: String): Boolean = when (source) {
    "health" -> permissions.isHealthConnectInstalled()
    "motion" -> listOf("acceleration", "rotation_rate", "magnetic_field", "device_motion").any { operation ->
      sensorManager()?.getDefaultSensor(sensorTypeFor(operation, "arbitrary")!!) != null
    } || sensorManager()?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null
    "contacts", "event" -> true
    "location" -> context.getSystemService(LocationManager::class.java) != null
    else -> false
  }

  fun sensorManager(): SensorManager? = context.getSystemService(SensorManager::class.java)

  /**
   * Stop flags are scoped per owner, device and source, and depend on the current config.
   */
  fun sourceStopKey(source: String) = "${config?.get("ownerId")}:${config?.get("deviceId")}:$source"

  /**
   * Ends the pending read with cancelled, cancels the health prompt job, then answers any open
   * prompt with cancelled.
   */
  fun cancelPending() {
    pendingRequest?.let { finishRequest(it, buildStatusMap(it.parameters, "cancelled")) }
    activeJob?.cancel()
    activeJob = null
    val request = pendingPermissionRequest
    pendingPermissionRequest = null
    request?.second?.success(mapOf("status" to "cancelled"))
  }

  override fun onActivityCreated(activity: Activity, bundle: Bundle?) = Unit
  override fun onActivityStarted(activity: Activity) = Unit
  override fun onActivityResumed(activity: Activity) { if (activity === activityBinding?.activity) resumed = true }
  /**
   * Pausing cancels the read but leaves an open permission prompt alone.
   */
  override fun onActivityPaused(activity: Activity) { if (activity === activityBinding?.activity) { resumed = false; pendingRequest?.let { finishRequest(it, buildStatusMap(it.parameters, "cancelled")) } } }
  /**
   * Stopping cancels everything only when no permission prompt is open.
   */
  override fun onActivityStopped(activity: Activity) { if (activity === activityBinding?.activity && pendingPermissionRequest == null) cancelPending() }
  override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) = Unit
  override fun onActivityDestroyed(activity: Activity) = Unit

  /**
   * The activity counts as resumed as soon as it attaches, before any onActivityResumed.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activityBinding = binding
    binding.addActivityResultListener(this)
    binding.addRequestPermissionsResultListener(this)
    resumed = true
  }
  /**
   * A configuration-change detach runs the full detach, cancelling pending work.
   */
  override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)
  override fun onDetachedFromActivity() {
    cancelPending()
    activityBinding?.removeActivityResultListener(this)
    activityBinding?.removeRequestPermissionsResultListener(this)
    activityBinding = null
    resumed = false
  }
  /**
   * Cancels work before tearing down the scope, channel handler, lifecycle callbacks and executor,
   * then clears instanceRef if it still points here.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    cancelPending(); scope.cancel(); channel.setMethodCallHandler(null); (context as Application).unregisterActivityLifecycleCallbacks(this); executor.shutdownNow(); if (instanceRef?.get() === this) instanceRef = null
  }

  companion object {
    private const val stopPreferences = "device-source-stops-v1"
    var instanceRef: WeakReference<DeviceDataPlugin>? = null
    /**
     * The sources that readSource and requestPermission accept. Anything else gets unavailable.
     */
    @JvmField val supportedSources = listOf("health", "event", "location", "motion", "contacts")

    /**
     * Maps an operation and frame to a sensor type, or null if there is none. heading ignores the
     * frame, and device_motion accepts only arbitrary or magnetic_north.
     */
    fun sensorTypeFor(operation: Any?, referenceFrame: String): Int? = when (operation) {
      "acceleration" -> Sensor.TYPE_ACCELEROMETER
      "rotation_rate" -> Sensor.TYPE_GYROSCOPE
      "magnetic_field" -> Sensor.TYPE_MAGNETIC_FIELD
      "device_motion" -> when (referenceFrame) {
        "arbitrary" -> Sensor.TYPE_GAME_ROTATION_VECTOR
        "magnetic_north" -> Sensor.TYPE_ROTATION_VECTOR
        else -> null
      }
      "heading" -> Sensor.TYPE_ROTATION_VECTOR
      else -> null
    }
  }

}
