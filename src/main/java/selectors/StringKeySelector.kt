package selectors

import app.connectivity.ReviewStrings

/**
 * Sort key of an argument key in the review dialog: a labelled key sorts by its place in
 * [ReviewStrings.labels], every other key after them (their order stays as given).
 */
class StringKeySelector(val kind: Int) : (String) -> Comparable<*>? {
    override fun invoke(key: String): Comparable<*>? {
        val index = ReviewStrings.labels.keys.indexOf(key)
        return if (index >= 0) index else ReviewStrings.labels.size
    }
}
