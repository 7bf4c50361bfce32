// Stand-ins for the kotlinx.coroutines internals that CoreHelpers' copied coroutine helpers name
// (Symbol, Empty job state, thread-context sentinels, context element and key, context folds).
package app.aim

import kotlin.coroutines.CoroutineContext

class NamedSymbol(val symbol: String, val kind: Int)

class EmptyJobState(val isActive: Boolean)

class SentinelMarker

interface ContextKey

interface ContextElement : CoroutineContext {
    val key: ContextKey
}

object CoroutineKey {
    /**
     * Gives the count back unchanged in this stub, whereas the kotlinx.coroutines fold counts
     * ThreadContextElement entries.
     */
    val countElements: (Any?, CoroutineContext.Element) -> Any? = { count, _ -> count }
}
