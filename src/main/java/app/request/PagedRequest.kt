/*
 * Holds one page request: record type, time range, labels, sort order, page size and an optional
 * page token. pageSize is checked when the request is built, and the hand-written hash mixes all
 * six fields.
 */
package app.request

import androidx.health.connect.client.time.TimeRangeFilter
import kotlin.jvm.internal.ClassReference

/**
 * Request that supports cursor pagination.
 */
data class PagedRequest(
    val recordType: ClassReference,
    val timeRangeFilter: TimeRangeFilter,
    val labels: Set<String> = emptySet(),
    val ascending: Boolean = true,
    val pageSize: Int = 1000,
    val pageToken: String? = null,
) {
    init {
        // A zero or negative size throws IllegalArgumentException at construction; when no size is
        // given, 1000 is used.
        require(pageSize > 0) { "pageSize must be positive." }
    }

    override fun hashCode(): Int {
        var result = recordType.hashCode()
        result = 31 * result + timeRangeFilter.hashCode()
        result = 31 * result + labels.hashCode()
        result = 31 * result + ascending.hashCode()
        result = 31 * result + pageSize
        result = 31 * result + (pageToken?.hashCode() ?: 0)
        // A trailing zero term is mixed in after the page token.
        return 31 * result + 0.hashCode()
    }
}
