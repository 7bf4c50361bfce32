/*
 * Handles clicks on the main activity's controls, using the action code fixed at construction. The
 * actions cover overlay permission, copying the device ID, toggling details, key activation,
 * starting and stopping the overlay, and opening the privacy policy or the channel link.
 * Activation runs an environment check and key validation on the click thread, then hands the
 * network step to the repository's executor, and every outcome is reported through one
 * ResultSource. Starting needs an active license, overlay permission and an accepted disclosure
 * before the screen-capture request is launched.
 */
package app.aim

import android.content.ClipData
import android.content.ClipboardManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.Toast
import com.quatelin.aimtools.R
import com.quatelin.aimtools.ui.activation.MainActivity
import java.util.Locale

class MainActivityClickListener(
    val activity: MainActivity,
    val action: Int
) : View.OnClickListener {

    override fun onClick(view: android.view.View) {
        when(action) {
            0 -> {
                // Nothing happens when permission is already granted; otherwise the settings page
                // is opened for this package only.
                if (!Settings.canDrawOverlays(activity)) {
                    val intent = android.content.Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, android.net.Uri.parse("package:" + activity.getPackageName()))
                    activity.overlayLauncher.launch(intent)
                }
            }
            1 -> {
                val hwid = DeviceIdentity.getHwid(activity.licenseRepository.holder)
                val clipboard = activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("APP_HWID", hwid))
                Toast.makeText(activity, activity.getString(R.string.hwid_copied, hwid), Toast.LENGTH_SHORT).show()
            }
            2 -> {
                activity.detailsVisible = !activity.detailsVisible
                activity.refreshState()
            }
            3 -> {
                val key = activity.binding.keyInput.getText().toString().trim()
                // The button is disabled and relabelled before any check, and every branch below
                // ends by reporting through onResult, either at once or from the activation task.
                activity.binding.activateButton.setEnabled(false)
                activity.binding.activateButton.setText(activity.getString(R.string.btn_verifying))
                val repository = activity.licenseRepository
                val onResult = ResultSource(activity)
                val context = repository.holder
                val security = AppChecks.checkEnvironment(context)
                // A failed environment check reports the prefix plus its reason and never reaches
                // key validation or the network.
                if (!security.passed) {
                    onResult.invoke(false, context.getString(R.string.err_security_prefix) + security.reason)
                } else {
                    // Input is trimmed again and upper-cased with the root locale, so " abcd-1234
                    // " becomes "ABCD-1234", which has 9 characters and goes on to the server.
                    val normalizedKey = key.trim().uppercase(Locale.ROOT)
                    // Offline keys and keys shorter than 8 characters are rejected before contacting the server
                    if (normalizedKey.length >= 8 && !normalizedKey.startsWith("OFFLINE-")) {
                        val deviceId = DeviceIdentity.getDeviceId(context)
                        val hwid = DeviceIdentity.getHwid(context)
                        val deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")"
                        // The device identifiers and a readable device description travel with the
                        // key, and the task runs on the repository's executor instead of the click
                        // thread.
                        repository.executor.execute(ActivationTask(repository, normalizedKey, deviceId, hwid, deviceInfo, security, onResult))
                    } else {
                        onResult.invoke(false, context.getString(R.string.err_invalid_key_input))
                    }
                }
            }
            4 -> {
                // Checks run in order, license first and then overlay permission, and each failure
                // shows its own toast.
                if (!activity.licenseRepository.verifyLicense()) {
                    Toast.makeText(activity, activity.getString(R.string.activate_first), Toast.LENGTH_SHORT).show()
                } else if (!Settings.canDrawOverlays(activity)) {
                    Toast.makeText(activity, R.string.perm_overlay_required, Toast.LENGTH_SHORT).show()
                } else {
                    val prefs = activity.licenseRepository.prefs
                    // Once the disclosure has been accepted, the capture request is launched
                    // directly; until then the dialog below is shown instead.
                    if (prefs.getBoolean("prominent_disclosure_accepted_v1", false)) {
                        val mediaProjectionManager = activity.getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                        val intent = mediaProjectionManager.createScreenCaptureIntent()
                        activity.projectionLauncher.launch(intent)
                    } else {
                        // The dialog cannot be dismissed by back or outside taps. The agree button
                        // is given the kind-1 action that launches screen capture, and cancel only
                        // closes it.
                        android.app.AlertDialog.Builder(activity)
                            .setTitle(R.string.disclosure_title)
                            .setMessage(R.string.disclosure_body)
                            .setCancelable(false)
                            .setPositiveButton(R.string.disclosure_btn_agree, ProminentDisclosureClickListener(activity, MainActivityAction(activity, 1)))
                            .setNeutralButton(R.string.disclosure_btn_privacy, MainDialogClickListener(activity, 0))
                            .setNegativeButton(R.string.disclosure_btn_cancel, null)
                            .show()
                    }
                }
            }
            5 -> {
                activity.stopOverlay()
                Toast.makeText(activity, activity.getString(R.string.service_stopped), Toast.LENGTH_SHORT).show()
            }
            6 -> {
                val privacyUrl = "https://app.example/privacy-policy"
                // A failure to open the page, such as having no app that can view it, is ignored
                // without any feedback.
                try {
                    activity.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(privacyUrl)))
                } catch (e: Exception) {
                }
            }
            else -> {
                // The channel link comes from preferences with a built-in default, which is also
                // used when the stored value is null.
                val telegramUrl = activity.licenseRepository.prefs.getString("telegram_channel_url", "https://t.me/example_channel") ?: "https://t.me/example_channel"
                try {
                    activity.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(telegramUrl)))
                } catch (e: Exception) {
                    Toast.makeText(activity, activity.getString(R.string.cannot_open_telegram), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
