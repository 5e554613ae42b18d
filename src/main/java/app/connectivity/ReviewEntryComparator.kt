package app.connectivity

/** Orders the review dialog's keys by the value [selector] gives each of them. */
class ReviewEntryComparator(val selector: (String) -> Comparable<*>?) : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(selector(a), selector(b))
}
