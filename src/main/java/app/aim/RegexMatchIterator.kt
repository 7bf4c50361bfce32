/*
 * Splits the input text into the ranges between successive matches and yields them lazily as index
 * ranges. A state of -1 means no piece is computed yet, 1 means nextItem is ready, and 0 means
 * iteration is over. Both hasNext and next call advance when needed.
 */
package app.aim

class RegexMatchIterator(val input: RangeSequence) : Iterator<IntRange> {
    var start: Int = input.startIndex.coerceIn(0, input.text.length)
    var nextStart: Int = start
    var nextItem: IntRange? = null
    var state: Int = -1
    var matchCount: Int = 0

    fun advance() {
        val searchIndex = this.nextStart
        if (searchIndex < 0) {
            this.state = 0
            this.nextItem = null
            return
        }
        val sequence = input
        val limit = sequence.limit
        // A positive limit caps the number of pieces. With limit 2, the first call takes the text
        // up to a match, and the second returns everything from start to the end.
        if ((limit > 0 && ++matchCount >= limit) || searchIndex > sequence.text.length) {
            this.nextItem = IntRange(this.start, this.input.text.lastIndex)
            this.nextStart = -1
            this.state = 1
            return
        }
        val nextMatch = sequence.getNextMatch
        val charSequence = this.input.text
        val matchResult = nextMatch.invoke(charSequence, searchIndex)
        if (matchResult == null) {
            this.nextItem = IntRange(this.start, this.input.text.lastIndex)
            this.nextStart = -1
        } else {
            val matchStart = matchResult.first
            val matchLength = matchResult.second
            // The piece ends just before the match, and the next piece starts right after the
            // match.
            this.nextItem = this.start until matchStart
            this.start = matchStart + matchLength
            // An empty match moves the search one character further
            this.nextStart = start + (if (matchLength == 0) 1 else 0)
        }
        this.state = 1
    }

    override fun hasNext(): Boolean {
        if (state == -1) {
            advance()
        }
        return state == 1
    }

    override fun next(): IntRange {
        if (state == -1) {
            advance()
        }
        // Calling next on an exhausted iterator throws instead of returning a stale range.
        if (state == 0) {
            throw NoSuchElementException()
        }
        val result = nextItem as IntRange
        nextItem = null
        state = -1
        return result
    }
}
