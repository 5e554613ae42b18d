package app.request

import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration

data class AggregateRequest(
    val dimensions: Set<Any>,
    val filter: TimeRangeFilter,
    val period: Duration,
    val groupBy: Set<Any>,
) {
    init {
        if (filter.localStartTime != null) {
            // When filter.localStartTime is set, period must be whole minutes: 90 seconds truncates to 60 and
            // fails.
            require(period == Duration.ofMinutes(period.toMinutes())) {
                "Either set Duration with at least MINUTE units or use AggregateGroupByPeriodRequest"
            }
        }
    }
}
