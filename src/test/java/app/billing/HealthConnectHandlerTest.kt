/*
 * Robolectric tests call HealthConnectHandler directly, without a channel, on the application
 * context. They check its permission table and authorization status, and the statistics path of
 * readAggregates over a fixed one-day range from start to end. The statistics helper builds the
 * request from source health, operation statistics and the given pairs, and asserts a non-null
 * answer. The last test builds metrics and an AggregationResult by hand to check how
 * aggregateRecord turns one result into a row.
 */
package app.billing

import android.os.Process
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HealthConnectHandlerTest {
    private val handler = HealthConnectHandler(RuntimeEnvironment.getApplication())
    private val start = Instant.parse("2026-03-01T00:00:00Z")
    private val end = start.plusSeconds(24 * 3600)

    /**
     * Runs the call inside runBlocking with limit 50, using the whole day both as the filter and
     * as the start and end bounds.
     */
    private fun statistics(offset: Int, vararg args: Pair<String, Any?>) = runBlocking {
        handler.readAggregates(mapOf("source" to "health", "operation" to "statistics", *args), TimeRangeFilter.between(start, end), start, end, offset, 50)!!
    }

    @Test
    fun permissionsFollowTheRecordTypeTableAndOnlyAReadGrantAuthorizes(): Unit = runBlocking {
        // null asks for the permissions of every record type in the table.
        val all = handler.getPermissionsFor(null)
        // The history feature is unavailable here, so its permission is left out.
        assertEquals(15, all.size)
        assertTrue("android.permission.health.READ_HEART_RATE" in all)
        // A known record type maps to its own read permission, while a source name that is not a
        // record type gives an empty set.
        assertEquals(setOf("android.permission.health.READ_SLEEP"), handler.getPermissionsFor("SleepSessionRecord"))
        assertEquals(emptySet<String>(), handler.getPermissionsFor("health"))
        assertEquals("not_determined", handler.getAuthorizationStatus())
        val app = RuntimeEnvironment.getApplication()
        // Grants accumulate: the history permission alone leaves the status not_determined, and
        // adding a record read permission such as READ_SLEEP makes it authorized.
        for ((permission, status) in listOf("READ_HEALTH_DATA_HISTORY" to "not_determined", "READ_SLEEP" to "authorized")) {
            app.packageManager.grantRuntimePermission(app.packageName, "android.permission.health.$permission", Process.myUserHandle())
            assertEquals(status, handler.getAuthorizationStatus())
        }
    }

    @Test
    fun statisticsRefuseCursorsAndAggregationsOutsideTheTypesMetrics() {
        // A cursor is refused, and average is not offered for steps or blood glucose; an unknown
        // interval such as month answers unavailable but still names the operation.
        assertEquals("statistics_use_offset", statistics(0, "typeIdentifier" to "StepsRecord", "aggregation" to "sum", "cursor" to "c1")["reason"])
        assertEquals("aggregation_not_in_device_catalog", statistics(0, "typeIdentifier" to "StepsRecord", "aggregation" to "average")["reason"])
        assertEquals("aggregation_not_in_device_catalog", statistics(0, "typeIdentifier" to "BloodGlucoseRecord", "aggregation" to "average")["reason"])
        val unknownInterval = statistics(0, "typeIdentifier" to "HeartRateRecord", "aggregation" to "maximum", "interval" to "month")
        assertEquals("unavailable", unknownInterval["status"])
        assertEquals("statistics", unknownInterval["operation"])
    }

    @Test
    fun statisticsPagesEndWithoutNextOffsetAndCalendarOffsetsMustNotBeNegative() {
        // A total is one bucket and the day has 24 hours, so these pages are empty and last.
        for (page in listOf(statistics(1, "typeIdentifier" to "StepsRecord", "aggregation" to "sum"), statistics(24, "typeIdentifier" to "StepsRecord", "aggregation" to "sum", "interval" to "hour"))) {
            // Both pages answer no_data and carry no nextOffset, so no further page is offered.
            assertEquals("no_data", page["status"])
            assertNull(page["nextOffset"])
        }
        // A negative offset with a day interval in a time zone throws IllegalArgumentException
        // instead of answering.
        assertThrows(IllegalArgumentException::class.java) {
            statistics(-1, "typeIdentifier" to "StepsRecord", "aggregation" to "sum", "interval" to "day", "timeZone" to "UTC")
        }
    }

    @Test
    fun statisticsRowsKeepAnyNonEmptyMetricInFixedUnitsWithSortedSources() {
        // Each metric pairs a row key with an aggregate metric and a conversion to the row's unit,
        // here millimeters of mercury.
        val systolic = HealthConnectHandler.metric("systolic", BloodPressureRecord.SYSTOLIC_AVG) { it.inMillimetersOfMercury }
        val diastolic = HealthConnectHandler.metric("diastolic", BloodPressureRecord.DIASTOLIC_AVG) { it.inMillimetersOfMercury }
        // Only the systolic average has a value, and the data origins are given out of order.
        val result = AggregationResult(emptyMap(), mapOf(BloodPressureRecord.SYSTOLIC_AVG.metricKey to 120.0), setOf(DataOrigin("b.app"), DataOrigin("a.app")))
        // The row keeps systolic 120, keeps the diastolic key with a null value, sorts the source
        // packages and writes end as an ISO-8601 instant one day after start.
        val row = HealthConnectHandler.aggregateRecord(listOf(systolic, diastolic), "BloodPressureRecord", mapOf("aggregation" to "average"), "mmHg", result, start, end)!!
        assertEquals(120.0, row["systolic"])
        assertTrue(row.containsKey("diastolic") && row["diastolic"] == null)
        assertEquals(listOf("a.app", "b.app"), row["sourcePackages"])
        assertEquals("2026-03-02T00:00:00Z", row["end"])
        // With no metric holding a value, aggregateRecord returns null instead of a row.
        assertNull(HealthConnectHandler.aggregateRecord(listOf(systolic, diastolic), "BloodPressureRecord", emptyMap(), "mmHg", AggregationResult(emptyMap(), emptyMap(), emptySet()), start, end))
    }
}
