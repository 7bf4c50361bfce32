package app.aim

/**
 * Collection helpers that the views and the pocket table call from Java; each behaves as the
 * kotlin stdlib function of the same name.
 */
object CollectionExtensions {
    @JvmStatic
    fun <T> toList(items: Iterable<T>): List<T> = items.toList()

    /** The trailing mask marks the arguments left at their defaults; null ones take the default. */
    @JvmStatic
    fun joinToString(
        items: Iterable<*>,
        separator: CharSequence,
        prefix: CharSequence?,
        postfix: CharSequence?,
        transform: ((Any?) -> CharSequence)?,
        defaults: Int
    ): String = items.joinToString(separator, prefix ?: "", postfix ?: "", transform = transform)
}

object CollectionSizing {
    /** A HashMap capacity that holds expectedSize entries without rehashing (kotlin's mapCapacity). */
    @JvmStatic
    fun mapCapacity(expectedSize: Int): Int = when {
        expectedSize < 0 -> expectedSize
        expectedSize < 3 -> expectedSize + 1
        expectedSize < (1 shl 30) -> ((expectedSize / 0.75f) + 1.0f).toInt()
        else -> Int.MAX_VALUE
    }
}

object ArrayHelpers {
    @JvmStatic
    fun <T> asList(array: Array<T>): List<T> = array.asList()
}

/** The start index, limit and match finder of a split over text, walked by RegexMatchIterator. */
class RangeSequence(
    val text: CharSequence,
    val startIndex: Int,
    val limit: Int,
    val getNextMatch: (CharSequence, Int) -> kotlin.Pair<Int, Int>?
)
