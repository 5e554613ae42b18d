/*
 * Answers requests against the device health store: a catalog listing with per-type grant state,
 * pages of raw records, the inner series of one record, and aggregate statistics. handleRequest is
 * the entry point. It checks that the store is available and loads the granted permissions. It
 * then checks the type identifier, the read grant and the caller's catalog entry for that type,
 * and dispatches on the operation. Raw reads page with the store's own string token, while series
 * and statistics page with an integer offset, and each path refuses the other kind of paging.
 * Every reply comes from buildResponse, given the original request, a status, a data list, an
 * optional reason and an optional next offset, while recordTypes ties identifier strings to record
 * classes for permissions and reads.
 */
package app.billing

import android.content.Context
import android.os.Build
import android.os.RemoteException
import androidx.annotation.RequiresApi
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import app.media.MediaHelper.buildStatusMap as buildResponse
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.reflect.KClass

/**
 * java.time types are used throughout, hence the API level requirement. The instance keeps only
 * the context; each call that needs a client obtains one through createClient, so no client state
 * is carried between calls.
 */
@RequiresApi(Build.VERSION_CODES.O)
class HealthConnectHandler(val context: Context) {
    /**
     * Keys are the exact strings callers send as typeIdentifier and the catalog uses as
     * identifier. A type missing here is answered with type_not_in_device_catalog. Adding a type
     * also needs branches in the record-to-map whens in handleRequest and, for statistics, in
     * readAggregates.
     */
    val recordTypes: LinkedHashMap<String, KClass<out Record>> = linkedMapOf(
        "StepsRecord" to StepsRecord::class,
        "DistanceRecord" to DistanceRecord::class,
        "ActiveCaloriesBurnedRecord" to ActiveCaloriesBurnedRecord::class,
        "TotalCaloriesBurnedRecord" to TotalCaloriesBurnedRecord::class,
        "HeartRateRecord" to HeartRateRecord::class,
        "RestingHeartRateRecord" to RestingHeartRateRecord::class,
        "BloodPressureRecord" to BloodPressureRecord::class,
        "BloodGlucoseRecord" to BloodGlucoseRecord::class,
        "OxygenSaturationRecord" to OxygenSaturationRecord::class,
        "BodyTemperatureRecord" to BodyTemperatureRecord::class,
        "WeightRecord" to WeightRecord::class,
        "HeightRecord" to HeightRecord::class,
        "BodyFatRecord" to BodyFatRecord::class,
        "SleepSessionRecord" to SleepSessionRecord::class,
        "ExerciseSessionRecord" to ExerciseSessionRecord::class,
    )

    /**
     * True only when the status equals SDK_AVAILABLE; any other status, including one that needs a
     * provider update, counts as not installed and makes callers reply unavailable or return an
     * empty set.
     */
    fun isHealthConnectInstalled(): Boolean =
        HealthConnectClient.getSdkStatus(
            context,
            "com.google.android.apps.healthdata",
        ) == HealthConnectClient.SDK_AVAILABLE

    /**
     * The two unavailable statuses throw, and every other status falls through to getOrCreate.
     * handleRequest and the permission helpers check isHealthConnectInstalled before reaching
     * this.
     */
    fun createClient(): HealthConnectClient =
        when (HealthConnectClient.getSdkStatus(context, "com.google.android.apps.healthdata")) {
                HealthConnectClient.SDK_UNAVAILABLE ->
                    throw UnsupportedOperationException("SDK version too low or running in a profile")

                HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
                    throw IllegalStateException("Service not available")

                else -> HealthConnectClient.getOrCreate(context, "com.google.android.apps.healthdata")
            }

    suspend fun getGrantedPermissions(): Set<String> {
        // Returns an empty set instead of throwing when the store is absent, so callers can test
        // membership without a separate check.
        if (!isHealthConnectInstalled()) return emptySet()
        // The returned strings are compared directly against HealthPermission.getReadPermission
        // results and the history permission string elsewhere in this class.
        return createClient().permissionController.getGrantedPermissions()
    }

    // Authorization state (Health Connect runtime permissions)
    suspend fun getAuthorizationStatus(): String {
        // Checked first so an absent store is reported apart from a store with no grants.
        if (!isHealthConnectInstalled()) return "unavailable"
        val granted: Set<String> = getGrantedPermissions()
        // Authorized means at least one read permission for a type in recordTypes is granted; the
        // history permission alone never qualifies. Example: {history, steps read} gives
        // authorized, while {history} alone gives not_determined.
        val any = granted.any { p ->
            p in getPermissionsFor(null) && p != "android.permission.health.READ_HEALTH_DATA_HISTORY"
        }
        // No grants maps to not_determined; this method never returns a denied state.
        return if (any) "authorized" else "not_determined"
    }

    /**
     * Request keys used across the branches are operation, search, offset, limit, typeIdentifier,
     * start, end, lookbackDays, cursor, sampleId, aggregation, interval and timeZone.
     * catalogEntries serves twice: it is the source of the catalog listing, and its entry for a
     * type decides which operations that type allows.
     */
    @Throws(RemoteException::class)
    suspend fun handleRequest(
        request: LinkedHashMap<String, Any?>,
        catalogEntries: ArrayList<Map<String, Any?>>,
    ): Map<String, Any?>? {
        // Local helper so every branch passes the same request to buildResponse; nextOffset is the
        // integer paging value used by catalog, series and statistics.
        fun response(status: String, data: List<Map<String, Any?>> = emptyList(), reason: String? = null, nextOffset: Int? = null) =
            buildResponse(request, status, data, reason, nextOffset)
        // Permissions are read once and reused by every branch below, including each catalog row.
        val grantedPermissions = if (isHealthConnectInstalled()) getGrantedPermissions() else return response("unavailable")

        // The catalog is the only operation that needs no typeIdentifier.
        return if (request["operation"] == "catalog") {
            var catalog: List<Map<String, Any?>> = catalogEntries
            // Search is lowercased once and matched as a substring of each lowercased identifier;
            // a missing or non-string search keeps the whole catalog.
            val search = (request["search"] as? String)?.lowercase().orEmpty()
            if (search.isNotEmpty()) {
                catalog = catalog.filter { item ->
                    item["identifier"].toString()
                        .lowercase()
                        .contains(search)
                }
            }
            // Extra keys are appended with +, so on a clash they replace the caller's values. Each
            // row's identifier must be a key of recordTypes, since the !! lookup throws otherwise.
            // historyReadSupported asks a fresh client for every row.
            catalog = catalog.map { type ->
                type + mapOf(
                    "sdk" to "androidx.health.connect:connect-client:1.1.0",
                    "deviceAvailability" to "available",
                    "readGrant" to if (HealthPermission.getReadPermission(recordTypes[type["identifier"]]!!) in grantedPermissions) "authorized" else "not_determined",
                    "historyReadSupported" to (
                        isHealthConnectInstalled() && createClient().features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_HISTORY) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
                        ),
                    "historyReadGranted" to ("android.permission.health.READ_HEALTH_DATA_HISTORY" in grantedPermissions),
                )
            }
            // Catalog paging is not clamped, unlike the record limit further down; the defaults
            // are offset 0 and limit 50.
            val offset = (request["offset"] as? Number)?.toInt() ?: 0
            val limit = (request["limit"] as? Number)?.toInt() ?: 50
            val page = catalog.drop(offset).take(limit)
            // Example: 120 entries, offset 100, limit 50 gives a page of 20 and next = 120, which
            // is not below 120, so nextOffset is null and the listing ends.
            val next = offset + page.size
            response(
                when {
                    // An empty page, from an offset past the end or a search with no match,
                    // reports no_data rather than failed.
                    page.isNotEmpty() -> "ready"
                    else -> "no_data"
                },
                page,
                null,
                if (next < catalog.size) next else null,
            )
        } else {
            // A missing or non-string typeIdentifier replies unavailable with no reason.
            val identifier = request["typeIdentifier"] as? String ?: return response("unavailable")
            // The reason lets callers tell an unknown identifier apart from a missing field.
            val type = recordTypes[identifier] ?: return response("unavailable", reason = "type_not_in_device_catalog")
            // The grant is checked before the catalog and operation checks, so an ungranted type
            // reports permission_required even if the operation would be refused later.
            if (HealthPermission.getReadPermission(type) !in grantedPermissions) {
                response("permission_required")
            } else {
                // The projection is the caller's catalog entry whose identifier equals the
                // requested one; with no entry the type is treated as unavailable on this device.
                val projection = catalogEntries.firstOrNull { it["identifier"] == identifier }
                if (projection == null) {
                    response("unavailable")
                } else {
                    // A missing or non-list operations value becomes an empty list, which refuses
                    // every operation.
                    @Suppress("UNCHECKED_CAST")
                    val operations = projection["operations"] as? List<String> ?: emptyList()
                    // Example: operations ["samples", "statistics"] with operation "series"
                    // replies operation_not_in_device_catalog.
                    if (request["operation"] !in operations) {
                        response("unavailable", reason = "operation_not_in_device_catalog")
                    } else {
                        // start and end are parsed with Instant.parse, so a malformed string
                        // throws out of this method instead of producing a status; end defaults to
                        // now.
                        val end = (request["end"] as? String)?.let(Instant::parse) ?: Instant.now()
                        // With no explicit start, the window reaches back lookbackDays from end,
                        // default 7, clamped to 1..36525. For example, lookbackDays 0 gives a
                        // one-day window.
                        val start = (request["start"] as? String)?.let(Instant::parse) ?: end.minus(
                            Duration.ofDays(((request["lookbackDays"] as? Number)?.toLong() ?: 7L).coerceIn(1, 36_525)),
                        )
                        // A start at or after end throws IllegalArgumentException here rather than
                        // replying with a status.
                        require(start < end)
                        // This range serves raw reads and total statistics; hourly and calendar
                        // statistics build their own sub-ranges from start and end.
                        val range = TimeRangeFilter.between(start, end)
                        val offset = (request["offset"] as? Number)?.toInt() ?: 0
                        // Clamped to 1..200 with default 50, e.g. 0 becomes 1 and 1000 becomes
                        // 200. It means records per page for raw reads, items per page for series,
                        // hours per page for hourly statistics, and buckets for day and week,
                        // which are capped further at 20.
                        val pageLimit = (request["limit"] as? Number)?.toInt()?.coerceIn(1, 200) ?: 50
                        // Statistics run their own cursor and offset checks in readAggregates.
                        if (request["operation"] == "statistics") {
                            readAggregates(request, range, start, end, offset, pageLimit)
                        } else if (request["operation"] == "series") {
                            // Series pages by offset into one record's samples, so any native
                            // cursor is refused.
                            if (request["cursor"] != null) {
                                response("unavailable", reason = "series_uses_offset")
                            } else {
                                // Series needs the id of one record, such as the sampleId returned
                                // in a samples page; without it the reply is failed.
                                val sampleId = request["sampleId"] as? String ?: return response("failed")
                                // readRecord fetches the single record by id; the cast lets the
                                // generic call accept the class looked up from recordTypes.
                                @Suppress("UNCHECKED_CAST")
                                val record = createClient().readRecord(type as KClass<Record>, sampleId).record
                                // Only heart-rate and sleep records expand into inner items; every
                                // other type replies unavailable even when its catalog entry lists
                                // series.
                                val measurements = when (record) {
                                    is HeartRateRecord -> record.samples.map { sample ->
                                        mapOf(
                                            "timestamp" to sample.time.toString(),
                                            "value" to sample.beatsPerMinute,
                                            "unit" to "bpm",
                                        )
                                    }

                                    is SleepSessionRecord -> record.stages.map { stage ->
                                        mapOf(
                                            "start" to stage.startTime.toString(),
                                            "end" to stage.endTime.toString(),
                                            "stageCode" to stage.stage,
                                            "stageType" to when (stage.stage) {
                                                // Stage codes go through this fixed table; a code
                                                // outside 1..7 becomes unknown, while stageCode
                                                // keeps the raw number either way.
                                                SleepSessionRecord.STAGE_TYPE_AWAKE -> "awake"
                                                SleepSessionRecord.STAGE_TYPE_SLEEPING -> "sleeping"
                                                SleepSessionRecord.STAGE_TYPE_OUT_OF_BED -> "out_of_bed"
                                                SleepSessionRecord.STAGE_TYPE_LIGHT -> "light"
                                                SleepSessionRecord.STAGE_TYPE_DEEP -> "deep"
                                                SleepSessionRecord.STAGE_TYPE_REM -> "rem"
                                                SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED -> "awake_in_bed"
                                                else -> "unknown"
                                            },
                                        )
                                    }

                                    else -> return response("unavailable")
                                }
                                // The whole series is loaded, then paged in memory. Example: 250
                                // samples, offset 200, limit 50 gives 50 items, and the next
                                // offset 250 is not below 250, so it is null.
                                val data = measurements.drop(offset)
                                    .take(pageLimit)
                                    .map {
                                        // Each item repeats the record id, type and source
                                        // package, so pages can be merged without the parent
                                        // record.
                                        it + mapOf(
                                            "sampleId" to sampleId,
                                            "typeIdentifier" to identifier,
                                            "sourcePackage" to record.metadata.dataOrigin.packageName,
                                        )
                                    }
                                response(
                                    if (data.isEmpty()) "no_data" else "ready",
                                    data,
                                    nextOffset = (offset + data.size).takeIf {
                                        // A next offset is sent only while items remain past this
                                        // page.
                                        it < measurements.size
                                    },
                                )
                            }
                        } else if (offset != 0) {
                            // Raw reads page only through the store's token, so a nonzero offset
                            // is refused instead of being ignored.
                            response("unavailable", reason = "samples_use_native_cursor")
                        } else {
                            // Reads one page of records in range; a cursor continues an earlier
                            // page, while a missing cursor starts from the beginning, and pageSize
                            // is the clamped limit.
                            @Suppress("UNCHECKED_CAST")
                            val result = createClient().readRecords(
                                ReadRecordsRequest(
                                    type as KClass<Record>,
                                    range,
                                    pageSize = pageLimit,
                                    pageToken = request["cursor"] as? String,
                                ),
                            )
                            // Each record becomes one flat map built in three layers: common
                            // metadata, then time fields, then value fields, each added with
                            // putAll in that order.
                            val samples = result.records.map { record ->
                                val sample = mutableMapOf<String, Any?>(
                                    "sampleId" to record.metadata.id,
                                    "typeIdentifier" to identifier,
                                    "sdk" to "Health Connect",
                                    "sourcePackage" to record.metadata.dataOrigin.packageName,
                                    "lastModifiedAt" to record.metadata.lastModifiedTime.toString(),
                                    "recordingMethod" to record.metadata.recordingMethod,
                                )
                                // Interval types give start, end and both zone offsets;
                                // point-in-time types give timestamp and zoneOffset. A record with
                                // no offset keeps the key with a null value.
                                sample.putAll(
                                    when (record) {
                                        is StepsRecord -> intervalFields(record.startTime, record.endTime, record.startZoneOffset, record.endZoneOffset)
                                        is DistanceRecord -> intervalFields(record.startTime, record.endTime, record.startZoneOffset, record.endZoneOffset)
                                        is ActiveCaloriesBurnedRecord -> intervalFields(record.startTime, record.endTime, record.startZoneOffset, record.endZoneOffset)
                                        is TotalCaloriesBurnedRecord -> intervalFields(record.startTime, record.endTime, record.startZoneOffset, record.endZoneOffset)
                                        is HeartRateRecord -> intervalFields(record.startTime, record.endTime, record.startZoneOffset, record.endZoneOffset)
                                        is SleepSessionRecord -> intervalFields(record.startTime, record.endTime, record.startZoneOffset, record.endZoneOffset)
                                        is ExerciseSessionRecord -> intervalFields(record.startTime, record.endTime, record.startZoneOffset, record.endZoneOffset)
                                        is RestingHeartRateRecord -> instantFields(record.time, record.zoneOffset)
                                        is BloodPressureRecord -> instantFields(record.time, record.zoneOffset)
                                        is BloodGlucoseRecord -> instantFields(record.time, record.zoneOffset)
                                        is OxygenSaturationRecord -> instantFields(record.time, record.zoneOffset)
                                        is BodyTemperatureRecord -> instantFields(record.time, record.zoneOffset)
                                        is WeightRecord -> instantFields(record.time, record.zoneOffset)
                                        is HeightRecord -> instantFields(record.time, record.zoneOffset)
                                        is BodyFatRecord -> instantFields(record.time, record.zoneOffset)
                                        else -> emptyMap()
                                    },
                                )
                                // Values are converted to fixed units: count, meters,
                                // kilocalories, mmHg, mmol/L, percent, Celsius and kilograms.
                                // Heart rate and sleep carry counts and seriesOperation instead of
                                // values, and their items are fetched with a series request on
                                // this record's sampleId. cumulativeRawInterval is set only on the
                                // four interval-total types. Exercise duration is whole seconds,
                                // so 09:00:00 to 09:45:30 gives 2730.
                                sample.putAll(
                                    when (record) {
                                        is StepsRecord -> mapOf(
                                            "value" to record.count,
                                            "unit" to "count",
                                            "cumulativeRawInterval" to true,
                                        )

                                        is DistanceRecord -> mapOf(
                                            "value" to record.distance.inMeters,
                                            "unit" to "m",
                                            "cumulativeRawInterval" to true,
                                        )

                                        is ActiveCaloriesBurnedRecord -> mapOf(
                                            "value" to record.energy.inKilocalories,
                                            "unit" to "kcal",
                                            "cumulativeRawInterval" to true,
                                        )

                                        is TotalCaloriesBurnedRecord -> mapOf(
                                            "value" to record.energy.inKilocalories,
                                            "unit" to "kcal",
                                            "cumulativeRawInterval" to true,
                                        )

                                        is HeartRateRecord -> mapOf(
                                            "seriesCount" to record.samples.size,
                                            "seriesOperation" to "series",
                                            "unit" to "bpm",
                                        )

                                        is RestingHeartRateRecord -> mapOf(
                                            "value" to record.beatsPerMinute,
                                            "unit" to "bpm",
                                        )

                                        is BloodPressureRecord -> mapOf(
                                            "systolic" to record.systolic.inMillimetersOfMercury,
                                            "diastolic" to record.diastolic.inMillimetersOfMercury,
                                            "unit" to "mmHg",
                                        )

                                        is BloodGlucoseRecord -> mapOf(
                                            "value" to record.level.inMillimolesPerLiter,
                                            "unit" to "mmol/L",
                                            "relationToMealCode" to record.relationToMeal,
                                        )

                                        is OxygenSaturationRecord -> mapOf(
                                            "value" to record.percentage.value,
                                            "unit" to "%",
                                        )

                                        is BodyTemperatureRecord -> mapOf(
                                            "value" to record.temperature.inCelsius,
                                            "unit" to "\u00b0C",
                                        )

                                        is WeightRecord -> mapOf(
                                            "value" to record.weight.inKilograms,
                                            "unit" to "kg",
                                        )

                                        is HeightRecord -> mapOf(
                                            "value" to record.height.inMeters,
                                            "unit" to "m",
                                        )

                                        is BodyFatRecord -> mapOf(
                                            "value" to record.percentage.value,
                                            "unit" to "%",
                                        )

                                        is SleepSessionRecord -> mapOf(
                                            "title" to record.title,
                                            "stageCount" to record.stages.size,
                                            "seriesOperation" to "series",
                                        )

                                        is ExerciseSessionRecord -> mapOf(
                                            "title" to record.title,
                                            "exerciseTypeCode" to record.exerciseType,
                                            "durationSeconds" to Duration.between(record.startTime, record.endTime).seconds,
                                        )

                                        else -> emptyMap()
                                    },
                                )
                                sample
                            }
                            // An empty token counts as none, so the last page carries no cursor.
                            val nextCursor = result.pageToken?.takeIf { it.isNotEmpty() }
                            // A token longer than 160 characters is not forwarded, and the whole
                            // page is replaced by failed even though the records were read.
                            if (nextCursor != null && nextCursor.length > 160) {
                                response("failed", reason = "native_cursor_exceeds_transport_bound")
                            } else {
                                // The token is a string, so it is merged onto the built map
                                // instead of going through nextOffset; truncated true marks that
                                // more records follow.
                                response(if (samples.isEmpty()) "no_data" else "ready", samples) +
                                    (nextCursor?.let { mapOf("truncated" to true, "nextCursor" to it) } ?: emptyMap())
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes statistics for one type. aggregation picks the metrics, interval picks one total,
     * hourly buckets or calendar buckets, and offset and limit page over buckets. range is used
     * only by the total case; start and end drive the bucket arithmetic. Callers reach this only
     * after handleRequest has checked the grant and that the catalog allows statistics.
     */
    suspend fun readAggregates(
        request: Map<String, Any?>,
        range: TimeRangeFilter,
        start: Instant,
        end: Instant,
        offset: Int,
        limit: Int,
    ): Map<String, Any?>? {
        // Same helper as in handleRequest, bound to this request.
        fun response(status: String, data: List<Map<String, Any?>> = emptyList(), reason: String? = null, nextOffset: Int? = null) =
            buildResponse(request, status, data, reason, nextOffset)

        // Statistics page by offset only, so a cursor is refused.
        if (request["cursor"] != null) {
            return response("unavailable", reason = "statistics_use_offset")
        }

        // handleRequest has already resolved typeIdentifier to a string; a direct call without one
        // would throw on this cast.
        val type = request["typeIdentifier"] as String
        // A missing aggregation becomes an empty string, which no branch accepts, ending in
        // aggregation_not_in_device_catalog.
        val aggregation = request["aggregation"] as? String ?: ""
        // Each type accepts only the aggregations listed for it: sum for counts, distance, energy
        // and durations; average, minimum or maximum for heart rate, resting heart rate, blood
        // pressure, weight and height. Glucose, oxygen saturation, temperature and body fat have
        // no branch and fall to else.
        val metrics = when (type) {
            "StepsRecord" -> if (aggregation == "sum") listOf(valueMetric(StepsRecord.COUNT_TOTAL)) else emptyList()
            "DistanceRecord" -> if (
                aggregation == "sum"
            ) {
                // The transform converts the library value to the reported unit, here meters;
                // valueMetric passes the value unchanged.
                listOf(metric("value", DistanceRecord.DISTANCE_TOTAL) { it.inMeters })
            } else {
                emptyList()
            }
            "ActiveCaloriesBurnedRecord" -> if (
                aggregation == "sum"
            ) {
                listOf(metric("value", ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL) { it.inKilocalories })
            } else {
                emptyList()
            }
            "TotalCaloriesBurnedRecord" -> if (
                aggregation == "sum"
            ) {
                listOf(metric("value", TotalCaloriesBurnedRecord.ENERGY_TOTAL) { it.inKilocalories })
            } else {
                emptyList()
            }
            "HeartRateRecord" -> when (aggregation) {
                "average" -> listOf(valueMetric(HeartRateRecord.BPM_AVG))
                "minimum" -> listOf(valueMetric(HeartRateRecord.BPM_MIN))
                "maximum" -> listOf(valueMetric(HeartRateRecord.BPM_MAX))
                else -> emptyList()
            }
            "RestingHeartRateRecord" -> when (aggregation) {
                "average" -> listOf(valueMetric(RestingHeartRateRecord.BPM_AVG))
                "minimum" -> listOf(valueMetric(RestingHeartRateRecord.BPM_MIN))
                "maximum" -> listOf(valueMetric(RestingHeartRateRecord.BPM_MAX))
                else -> emptyList()
            }
            "BloodPressureRecord" -> when (aggregation) {
                "average" -> listOf(
                    metric("systolic", BloodPressureRecord.SYSTOLIC_AVG) { it.inMillimetersOfMercury },
                    metric("diastolic", BloodPressureRecord.DIASTOLIC_AVG) { it.inMillimetersOfMercury },
                )

                "minimum" -> listOf(
                    metric("systolic", BloodPressureRecord.SYSTOLIC_MIN) { it.inMillimetersOfMercury },
                    metric("diastolic", BloodPressureRecord.DIASTOLIC_MIN) { it.inMillimetersOfMercury },
                )

                "maximum" -> listOf(
                    metric("systolic", BloodPressureRecord.SYSTOLIC_MAX) { it.inMillimetersOfMercury },
                    metric("diastolic", BloodPressureRecord.DIASTOLIC_MAX) { it.inMillimetersOfMercury },
                )

                else -> emptyList()
            }

            "WeightRecord" -> when (aggregation) {
                "average" -> listOf(metric("value", WeightRecord.WEIGHT_AVG) { it.inKilograms })
                "minimum" -> listOf(metric("value", WeightRecord.WEIGHT_MIN) { it.inKilograms })
                "maximum" -> listOf(metric("value", WeightRecord.WEIGHT_MAX) { it.inKilograms })
                else -> emptyList()
            }

            "HeightRecord" -> when (aggregation) {
                "average" -> listOf(metric("value", HeightRecord.HEIGHT_AVG) { it.inMeters })
                "minimum" -> listOf(metric("value", HeightRecord.HEIGHT_MIN) { it.inMeters })
                "maximum" -> listOf(metric("value", HeightRecord.HEIGHT_MAX) { it.inMeters })
                else -> emptyList()
            }

            "SleepSessionRecord" -> if (
                aggregation == "sum"
            ) {
                // Duration.seconds gives whole seconds, so 7 h 30 min becomes 27000.
                listOf(metric("value", SleepSessionRecord.SLEEP_DURATION_TOTAL) { it.seconds })
            } else {
                emptyList()
            }
            "ExerciseSessionRecord" -> if (
                aggregation == "sum"
            ) {
                listOf(metric("value", ExerciseSessionRecord.EXERCISE_DURATION_TOTAL) { it.seconds })
            } else {
                emptyList()
            }

            else -> return response("unavailable", reason = "aggregation_not_in_device_catalog")
        }
        // Covers a known type asked for an aggregation it does not offer.
        if (metrics.isEmpty()) return response("unavailable", reason = "aggregation_not_in_device_catalog")
        // Blood pressure sends two metrics; every other type sends one.
        val metricSet = metrics.mapTo(mutableSetOf(), Metric::metric)
        // The else arm covers the two heart-rate types. These units must match the transforms in
        // the metric lists above.
        val unit = when (type) {
            "StepsRecord" -> "count"
            "DistanceRecord" -> "m"
            "ActiveCaloriesBurnedRecord", "TotalCaloriesBurnedRecord" -> "kcal"
            "WeightRecord" -> "kg"
            "HeightRecord" -> "m"
            "BloodPressureRecord" -> "mmHg"
            "SleepSessionRecord", "ExerciseSessionRecord" -> "s"
            else -> "bpm"
        }
        // A missing interval means a single total over the whole range.
        val interval = request["interval"] as? String ?: "total"
        val data: List<Map<String, Any?>>
        val nextOffset: Int?
        when (interval) {
            "total" -> {
                nextOffset = null
                // A total is one bucket, so only offset 0 fetches it; any other offset gets an
                // empty page with no next offset, and so the reply is no_data.
                data = if (offset == 0) {
                    val result = createClient().aggregate(
                        AggregateRequest(
                            metricSet,
                            range,
                            emptySet(),
                        ),
                    )
                    // aggregateRecord returns null when every metric is empty, which leaves the
                    // page empty.
                    aggregateRecord(metrics, type, request, unit, result, start, end)?.let { listOf(it) } ?: emptyList()
                } else {
                    emptyList()
                }
            }

            "hour" -> {
                // Offset counts hours from start, and limit is hours per page. Example: start
                // 00:00, end 10:00, offset 0, limit 4 reads 00:00 to 04:00 with nextOffset 4;
                // offset 8 reads 08:00 to 10:00 and nextOffset is null.
                val fromTime = start.plus(Duration.ofHours(offset.toLong()))
                // An offset at or past the end gives an empty page and stops paging.
                if (fromTime >= end) {
                    data = emptyList()
                    nextOffset = null
                } else {
                    // The last page is clipped to end.
                    val toTime = minOf(end, fromTime.plus(Duration.ofHours(limit.toLong())))
                    nextOffset = if (toTime < end) offset + limit else null
                    // The store splits the sub-range into one-hour slices. Slices with no values
                    // are dropped by mapNotNull, so a page may hold fewer than limit items while
                    // nextOffset still advances by limit.
                    data = createClient().aggregateGroupByDuration(
                        AggregateGroupByDurationRequest(
                            metricSet,
                            TimeRangeFilter.between(fromTime, toTime),
                            Duration.ofHours(1),
                            emptySet(),
                        ),
                    ).mapNotNull { bucket ->
                        aggregateRecord(
                            metrics,
                            type,
                            request,
                            unit,
                            bucket.result,
                            bucket.startTime,
                            bucket.endTime,
                        )
                    }
                }
            }

            "day", "week" -> {
                // Calendar steps follow the zone named by timeZone, or the device default when it
                // is absent; ZoneId.of throws on an unknown id.
                val zone = ZoneId.of(request["timeZone"] as? String ?: ZoneId.systemDefault().id)
                val stepDays = if (interval == "week") 7L else 1L
                // A negative offset or a non-positive limit throws here instead of replying with a
                // status.
                require(start < end && listOf(1L, 7L).contains(stepDays) && offset >= 0 && limit > 0)
                // Buckets start at start's local clock time, not at midnight. plusDays keeps that
                // local time across offset changes, so a daily bucket can be 23 or 25 hours long.
                val origin = start.atZone(zone)
                // Calendar buckets are aggregated one request each, at most 20 per page.
                val bucketBounds = buildList {
                    for (index in 0 until minOf(limit, 20)) {
                        // Bucket numbers continue from offset, so page two's first bucket is
                        // offset, not zero.
                        val bucket = offset.toLong() + index
                        // Example: start Monday 06:00 local, interval week, offset 2 gives a first
                        // bucket starting Monday 06:00 two weeks later.
                        val bucketStart = origin.plusDays(bucket * stepDays).toInstant()
                        if (bucketStart >= end) break
                        // The final bucket is clipped to end.
                        val bucketEnd = minOf(end, origin.plusDays((bucket + 1L) * stepDays).toInstant())
                        add(bucketStart to bucketEnd)
                    }
                }
                val last = bucketBounds.lastOrNull()
                // nextOffset counts buckets. Example: a 30-day range with interval day, limit 50,
                // offset 0 yields 20 buckets, and the last ends before end, so nextOffset is 20;
                // offset 20 yields 10 buckets ending at end, so nextOffset is null.
                nextOffset = if (last != null && last.second < end) bucketBounds.size + offset else null
                val buckets = ArrayList<Map<String, Any?>>()
                for ((bucketStart, bucketEnd) in bucketBounds) {
                    // One aggregate call per bucket, made in sequence, at most 20 per page.
                    val result = createClient().aggregate(
                        AggregateRequest(
                            metricSet,
                            TimeRangeFilter.between(bucketStart, bucketEnd),
                            emptySet(),
                        ),
                    )
                    // Buckets where every metric is empty are left out, so days without data do
                    // not appear.
                    aggregateRecord(metrics, type, request, unit, result, bucketStart, bucketEnd)?.let { buckets.add(it) }
                }
                data = buckets
            }

            else -> return response("unavailable")
        }
        // Paging stops once the next offset would pass 100000. Example: hourly with offset 99900
        // and limit 200 gives a next offset of 100100, which is refused.
        if (nextOffset != null && nextOffset > 100_000) {
            return response("unavailable", reason = "use_coarser_interval_for_transport_range")
        }
        // The status depends only on whether this page has data, so an empty middle page reports
        // no_data yet may still carry a nextOffset.
        return response(if (data.isEmpty()) "no_data" else "ready", data, nextOffset = nextOffset)
    }

    /**
     * A null identifier returns the read permissions of every type in recordTypes. An unknown
     * identifier returns an empty set, and because types is then empty, no history permission is
     * added either.
     */
    fun getPermissionsFor(identifier: String?): Set<String> {
        val types: Collection<KClass<out Record>> = if (identifier == null) {
            recordTypes.values
        } else {
            recordTypes[identifier]?.let { listOf(it) } ?: emptyList()
        }
        // The history permission is added only when the store is installed, the history feature is available (2)
        // and at least one type was selected.
        return types.map { HealthPermission.getReadPermission(it) }
            .toSet() + if (isHealthConnectInstalled() && createClient().features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_HISTORY) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE && types.isNotEmpty()) {
            setOf("android.permission.health.READ_HEALTH_DATA_HISTORY")
        } else {
            emptySet()
        }
    }

    /**
     * Stateless helpers shared by handleRequest and readAggregates to build metric extractors and
     * time fields.
     */
    companion object {
        /**
         * The extractor reads the typed value from the result and applies transform; a metric
         * absent from the result yields null, and transform is not called.
         */
        fun <T : Any> metric(label: String, type: AggregateMetric<T>, transform: (T) -> Any?): Metric =
            Metric(label, type) { result: AggregationResult -> result[type]?.let(transform) }

        /**
         * Labels the metric value and passes the library value through unconverted.
         */
        fun <T : Any> valueMetric(type: AggregateMetric<T>): Metric = metric("value", type) { it }

        /**
         * Instants and offsets are rendered with toString in ISO-8601 form; a missing offset stays
         * null.
         */
        fun instantFields(time: Instant, zoneOffset: ZoneOffset?): Map<String, String?> = mapOf(
            "timestamp" to time.toString(),
            "zoneOffset" to zoneOffset?.toString(),
        )

        /**
         * Same form as instantFields, for records with a start and end and an offset for each.
         */
        fun intervalFields(
            start: Instant,
            end: Instant,
            startZoneOffset: ZoneOffset?,
            endZoneOffset: ZoneOffset?,
        ): Map<String, String?> = mapOf(
            "start" to start.toString(),
            "end" to end.toString(),
            "startZoneOffset" to startZoneOffset?.toString(),
            "endZoneOffset" to endZoneOffset?.toString(),
        )

        /**
         * Builds one statistics row for a bucket, or returns null when every metric is empty so
         * callers skip that bucket.
         */
        fun aggregateRecord(
            metrics: List<Metric>,
            type: String,
            request: Map<String, Any?>,
            unit: String,
            result: AggregationResult,
            start: Instant,
            end: Instant,
        ): Map<String, Any?>? {
            // Keyed by label; the labels within one metrics list are distinct, either value alone
            // or systolic and diastolic.
            val values = metrics.associate { it.label to it.extract(result) }
            // One non-null value is enough to keep the row; e.g. systolic 120 with diastolic null
            // still gives a row with diastolic null.
            return values.values.takeIf { it.any { value -> value != null } }?.let {
                // Source packages are sorted so the same data gives the same output, and the
                // metric values are appended after the fixed keys.
                mapOf(
                    "typeIdentifier" to type,
                    "sdk" to "Health Connect aggregate",
                    "start" to start.toString(),
                    "end" to end.toString(),
                    "aggregation" to request["aggregation"],
                    "unit" to unit,
                    "sourcePackages" to result.dataOrigins.map { origin -> origin.packageName }.sorted(),
                ) + values
            }
        }
    }
}
