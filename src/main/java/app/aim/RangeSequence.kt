package app.aim

/** The start index, limit and match finder of a split over text, walked by RegexMatchIterator. */
class RangeSequence(
    val text: CharSequence,
    val startIndex: Int,
    val limit: Int,
    val getNextMatch: (CharSequence, Int) -> kotlin.Pair<Int, Int>?
)
