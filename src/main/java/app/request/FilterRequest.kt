/*
 * Bundles the sources, time range filter and tags that narrow a query.
 */
package app.request

import androidx.health.connect.client.time.TimeRangeFilter

data class FilterRequest(
    val sources: Set<Any>,
    val timeRangeFilter: TimeRangeFilter,
    val tags: Set<Any>,
)
