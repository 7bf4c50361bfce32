/*
 * Lists the four outcomes. Each constant also serves as a CancelHandler that does nothing.
 */
package app.aim

/**
 * Outcome of a licence check. A status given where a CancelHandler is expected (OverlayService's
 * final check) ignores the outcome.
 */
enum class LicenseStatus : CancelHandler {
    VALID, EXPIRED, BLOCKED, NONE;

    override fun invoke(status: LicenseStatus) {}
}
