/*
 * Tests the integrity check first and then an attached debugger, and the first failure supplies
 * the reason. A pass carries an empty reason.
 */
package app.aim

import android.content.Context
import android.os.Debug

/** Checks of the environment made before a key is sent for activation. */
object AppChecks {
    class Result(@JvmField val passed: Boolean, @JvmField val reason: String)

    @JvmStatic
    fun checkEnvironment(context: Context): Result = when {
        !MathUtils.checkIntegrity(context).isValid -> Result(false, "app integrity")
        Debug.isDebuggerConnected() -> Result(false, "debugger attached")
        else -> Result(true, "")
    }
}
