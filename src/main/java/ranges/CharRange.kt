/*
 * Models an inclusive char range with step 1 that iterates its chars through the char mode of
 * CharProgressionIterator, with equality that treats every empty range as the same.
 */
package ranges

class CharRange(start: Char, endInclusive: Char) : Iterable<Any?> {
    val start: Char = start
    val endInclusive: Char = IntProgression.fromClosedRange(start.code, endInclusive.code, 1).last.toChar()
    val step: Int = 1

    /**
     * Any two empty ranges are equal, as 'b'..'a' and 'z'..'y' are, and hashCode gives every empty
     * range -1 so the two agree.
     */
    override fun equals(other: Any?): Boolean =
        other is CharRange &&
            (this.start > this.endInclusive && other.start > other.endInclusive ||
                this.start == other.start && this.endInclusive == other.endInclusive)

    override fun hashCode(): Int =
        if (this.start > this.endInclusive) -1 else this.start.code * 31 + this.endInclusive.code

    override fun iterator(): Iterator<Any?> =
        CharProgressionIterator(start, this.endInclusive, step)

    override fun toString(): String = "$start..$endInclusive"

    companion object {
        init {
            // Empty range built once when the class loads.
            CharRange('\u0001', '\u0000')
        }
    }
}
