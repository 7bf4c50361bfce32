/*
 * Re-verifies the service's license for as long as its coroutine is active. A failed local check
 * stops the service with an expiry message. Otherwise an asynchronous check is started, and the
 * coroutine suspends until a scheduler resumes it for the next round.
 */
package app.aim

import com.quatelin.aimtools.R
import com.quatelin.aimtools.service.OverlayService
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun OverlayService.runLicenseCheck() {
    while (currentCoroutineContext().isActive) {
        if (!this.licenseRepository.verifyLicense()) {
            // If verification failed, stop
            OverlayService.stopWithMessage(this, getString(R.string.license_expired_terminated))
            return
        }
        this.licenseRepository.checkLicenseAsync(true, LicenseCheckCallback(this, 0), null, LicenseCheckCallback(this, 1))
        // Wait until the context's scheduler resumes the next check
        suspendCancellableCoroutine<Unit> { cancellableContinuation ->
            val scheduler = cancellableContinuation.context[ContinuationInterceptor] as? ResumeScheduler ?: defaultResumeScheduler
            scheduler.scheduleResume(cancellableContinuation)
        }
    }
}
