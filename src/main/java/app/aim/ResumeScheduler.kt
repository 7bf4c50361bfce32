/*
 * Wakes a suspended licence loop after a fixed delay by posting its resume to the main looper. If
 * the waiting coroutine is cancelled first, the post is withdrawn and the resume never runs.
 */
package app.aim

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Resumes the licence loop's waiting continuation after the check interval. */
interface ResumeScheduler {
    fun scheduleResume(continuation: CancellableContinuation<Unit>)
}

/** Time between two rounds of the licence loop. */
private const val LICENSE_CHECK_INTERVAL_MS = 5 * 60 * 1000L

/** Resumes on the main looper after LICENSE_CHECK_INTERVAL_MS; a cancelled wait drops its resume. */
val defaultResumeScheduler: ResumeScheduler = object : ResumeScheduler {
    override fun scheduleResume(continuation: CancellableContinuation<Unit>) {
        // A new Handler on each call; only the removal below needs the same handler and runnable.
        val handler = Handler(Looper.getMainLooper())
        val resume = Runnable { continuation.resume(Unit) }
        handler.postDelayed(resume, LICENSE_CHECK_INTERVAL_MS)
        // Uses the same runnable instance that was posted, since removeCallbacks matches by
        // identity.
        continuation.invokeOnCancellation { handler.removeCallbacks(resume) }
    }
}
