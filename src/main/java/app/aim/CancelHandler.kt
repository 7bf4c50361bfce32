/*
 * Single-method callback that LicenseCheckTask calls and that LicenseCheckCallback and
 * LicenseStatus implement.
 */
package app.aim

/** Receives the outcome of a licence check run by LicenseCheckTask, on the main thread. */
interface CancelHandler {
    fun invoke(status: LicenseStatus)
}
