package app.billing

import app.webview.ResultMapper
import app.geo.CoordinateSystem

/**
 * As a data class, equality and hashCode compare all three fields.
 */
data class Metric(
    val key: String,
    val metric: CoordinateSystem,
    val value: ResultMapper
)
