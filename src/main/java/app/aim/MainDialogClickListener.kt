/*
 * Routes a dialog button to the screen's existing click handling. For kind 0 it reuses
 * MainActivityClickListener's action 6 on the privacy button, so both paths behave alike. Other
 * kinds do nothing.
 */
package app.aim

import android.content.DialogInterface
import com.quatelin.aimtools.ui.activation.MainActivity

/** Buttons of the screen's dialogs. kind 0, the disclosure's privacy button, opens the privacy policy. */
class MainDialogClickListener(
    val activity: MainActivity,
    val kind: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (kind == 0) MainActivityClickListener(activity, 6).onClick(activity.binding.privacyButton)
    }
}
