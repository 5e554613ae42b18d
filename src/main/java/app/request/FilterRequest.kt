package app.request

import androidx.health.connect.client.time.TimeRangeFilter as a_2

/**
 * Data class, so equality and hashing use all three fields.
 */
data class FilterRequest(
    val sources: Set<Any>,
    val options: a_2,
    val tags: Set<Any>,
)
