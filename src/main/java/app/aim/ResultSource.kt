/*
 * Restores the activate button's enabled state and normal label, shows the message as a long
 * toast, then refreshes the activation screen's licence display.
 */
package app.aim

import android.widget.Toast
import com.quatelin.aimtools.R
import com.quatelin.aimtools.ui.activation.MainActivity

/** Brings an activation's outcome back to the screen (main thread): button enabled again, message shown. */
class ResultSource(private val activity: MainActivity) : ResultCallback {
    fun invoke(success: Boolean, message: String) = onResult(success, message)

    override fun onResult(success: Boolean, message: String) {
        activity.binding.activateButton.setEnabled(true)
        activity.binding.activateButton.setText(R.string.btn_activate)
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        // Runs last, so the licence line is redrawn after the outcome arrives.
        activity.refreshState()
    }
}
