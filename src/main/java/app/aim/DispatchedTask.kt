package app.aim

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import app.aim.I7
import app.aim.Ji
import app.aim.L4
import app.aim.Mi
import app.aim.d6
import app.aim.fb
import app.aim.kb
import app.aim.q6
import app.aim.tb

abstract class DispatchedTask<T>(
    @JvmField var c: Int
) : Ji(0L, Mi.g) {

    abstract fun c(): Continuation<T>
    abstract fun i(): Any?

    open fun d(o1: Any?): Throwable? {
        val cancelledResult = o1 as? L4
        return cancelledResult?.a
    }

    open fun f(o1: Any?): T {
        return o1 as T
    }

    abstract fun a(b: Any?, cause: CancellationException?)

    fun handleFatalException(exception: Throwable?, finallyException: Throwable?) {
        if (exception == null && finallyException == null) return
        if (exception != null && finallyException != null) {
            exception.addSuppressed(finallyException)
        }
        val cause = exception ?: finallyException
        val reason = "Fatal exception in coroutines machinery for $this. " +
                "Please read KDoc to 'handleFatalException' method and report this incident to maintainers"
        val error = d6(reason, cause!!)
        q6.v(this.c().context, error)
    }

    // Resumes the delegate with the task's state, or with the job's cancellation
    // when the job is no longer active.
    final override fun run() {
        val taskContext = this.b
        try {
            val delegate = c() as DispatchedContinuation<T>
            val continuation = delegate.e
            val countOrElement = delegate.g
            val context = continuation.context
            val oldValue = fb.g0(context, countOrElement)
            if (oldValue !== fb.C) {
                q6.S(continuation, context)
            }
            try {
                val context1 = continuation.context
                val state = i()
                val exception = d(state)
                val job = if (exception == null && q6.y(this.c)) {
                    context1[I7.d] as kb?
                } else {
                    null
                }
                if (job != null && !job.a()) {
                    val cause = (job as tb).o()
                    a(state, cause)
                    continuation.resumeWithException(cause)
                } else if (exception != null) {
                    continuation.resumeWithException(exception)
                } else {
                    continuation.resume(f(state))
                }
            } finally {
                fb.O(context, oldValue)
            }
        } catch (e: Throwable) {
            // only the task context's presence is checked after the task
            val result = runCatching { taskContext.javaClass }
            handleFatalException(e, result.exceptionOrNull())
            return
        }
        val result = runCatching { taskContext.javaClass }
        handleFatalException(null, result.exceptionOrNull())
    }
}
