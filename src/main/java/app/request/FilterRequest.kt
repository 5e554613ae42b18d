package app.request

import a2.a_2

/**
 * Data class, so equality and hashing use all three fields.
 */
data class FilterRequest(
    val sources: Set<Any>,
    val options: a_2,
    val tags: Set<Any>,
)
