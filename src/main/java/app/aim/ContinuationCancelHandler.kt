package app.aim

/**
 * Runs when the parent job completes, and cancels the continuation with the parent's cancellation
 * cause.
 */
class ContinuationCancelHandler(val continuation: CancellableContinuationCore) : JobCompletionNode() {
    override fun invoke(cause: Throwable?) {
        val cancellation = parentJob().cancellationCause()
        val continuation = this.continuation
        if (continuation.isReusable()) {
            val dispatched = continuation.delegate as DispatchedContinuationCore
            // A claimed reusable continuation postpones the cancellation instead of cancelling now
            loop@ while (true) {
                val updater = DispatchedContinuationCore.REUSABLE_STATE
                val state = updater.get(dispatched)
                val claimed = Internals.REUSABLE_CLAIMED
                if (state == claimed) {
                    // The compare-and-set is retried only while the state is still claimed. If the
                    // state changed, the outer loop reads it again.
                    do {
                        if (updater.compareAndSet(dispatched, claimed, cancellation)) {
                            return
                        }
                    } while (updater.get(dispatched) === claimed)
                    continue
                }
                // A Throwable already stored means a cancellation is already postponed, so nothing
                // more is done.
                if (state is Throwable) {
                    return
                }
                // Any other state is cleared to null before the normal cancel below.
                do {
                    if (updater.compareAndSet(dispatched, state, null)) {
                        break@loop
                    }
                } while (updater.get(dispatched) === state)
            }
        }
        continuation.cancel(cancellation)
        // Only a non-reusable continuation releases its parent handle. The slot is then set to
        // NoOpHandle rather than null.
        if (!continuation.isReusable()) {
            val handleUpdater = CancellableContinuationCore.PARENT_HANDLE
            val handle = handleUpdater.get(continuation) as ParentHandle?
            if (handle != null) {
                handle.dispose()
                handleUpdater.set(continuation, NoOpHandle.INSTANCE)
            }
        }
    }
}
