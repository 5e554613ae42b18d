/*
 * Pairs a label with a Health Connect aggregate metric and a function that reads its value from an
 * AggregationResult.
 */
package app.billing

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult

data class Metric(
    val label: String,
    val metric: AggregateMetric<*>,
    val extract: (AggregationResult) -> Any?
)
