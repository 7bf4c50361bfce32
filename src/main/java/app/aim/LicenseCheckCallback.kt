/*
 * Reacts to a licence-loop outcome on the overlay service. A VALID status is ignored; any other
 * status logs a warning and stops the service with the expired-licence message. The kind changes
 * only the log prefix, so a blocked device and a failed check end the same way.
 */
package app.aim

import android.util.Log
import com.quatelin.aimtools.R
import com.quatelin.aimtools.service.OverlayService

/**
 * Outcome of the licence loop's server check, on the main thread. kind 0 is onResult (the server's
 * verdict), kind 1 is onBlocked. Anything but VALID ends the assistant, as a failed local check does.
 */
class LicenseCheckCallback(private val service: OverlayService, private val kind: Int) : CancelHandler {
    override fun invoke(status: LicenseStatus) {
        if (status == LicenseStatus.VALID) return
        Log.w("OverlayService", (if (kind == 1) "Device blocked: " else "Licence check failed: ") + status)
        OverlayService.stopWithMessage(service, service.getString(R.string.license_expired_terminated))
    }
}
