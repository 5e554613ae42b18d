/*
 * Walks an arithmetic progression from a start value to last by step, handing each value out
 * through next() as a Char in mode 0 or an Int in mode 1. Both constructors fill the same fields:
 * next holds the value to return, and returning last clears hasNext.
 */
package ranges

/** Steps through a char progression (mode 0) or an int progression (mode 1). */
class CharProgressionIterator : Iterator<Any?> {
    val mode: Int
    val step: Int
    val last: Int
    var hasNext: Boolean
    var next: Int

    constructor(from: Char, to: Char, step: Int) {
        mode = 0
        this.step = step
        this.last = to.code
        // An empty progression, such as 'c' to 'a' with step 1, sets next to last with hasNext
        // false, so the first next() call throws NoSuchElementException.
        hasNext = if (step > 0) from <= to else from >= to
        next = if (hasNext) from.code else last
    }

    constructor(first: Int, last: Int, step: Int) {
        mode = 1
        this.step = step
        this.last = last
        hasNext = if (step > 0) first <= last else first >= last
        next = if (hasNext) first else last
    }

    override fun hasNext(): Boolean = hasNext

    override fun next(): Any? = if (mode == 0) nextChar() else nextInt()

    private fun nextChar(): Char? {
        val value = next
        if (value == last) {
            if (!hasNext) {
                throw NoSuchElementException()
            }
            hasNext = false
        } else {
            next += step
        }
        return value.toChar()
    }

    fun nextInt(): Int {
        val value = next
        if (value == last) {
            if (hasNext) {
                hasNext = false
                return value
            }
            throw NoSuchElementException()
        }
        next = step + value
        return value
    }
}
