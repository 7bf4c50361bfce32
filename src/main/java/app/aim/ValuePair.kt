package app.aim

/** A detector result and its score. */
typealias ValuePair<A, B> = kotlin.Pair<A, B>
