/*
 * Checks MainActivity's screen under Robolectric. It covers the launcher opening the screen, its
 * buttons, key activation against a local LicenseServerStub, the checks in front of Start, Stop,
 * and the path from the disclosure's agree to both services starting. launch() builds the activity
 * from the launch intent up to resumed, and activate() types a key and clicks Activate. settle()
 * lets the licence repository's background work, and what that work posted to the main thread,
 * finish; a test must call it before checking a server's answer.
 */
package com.quatelin.aimtools.ui.activation

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import app.aim.DeviceIdentity
import app.aim.MainActivityAction
import app.aim.ProminentDisclosureClickListener
import com.quatelin.aimtools.R
import com.quatelin.aimtools.service.OverlayService
import com.quatelin.aimtools.service.ScreenCaptureService
import licenseserver.LicenseServerStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun launch(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Waits for the repository's executor, then runs what it posted to the main thread. */
    private fun settle(activity: MainActivity) {
        // The empty task is waited on for at most 20 seconds; if the executor gets stuck, get
        // throws a TimeoutException and the test fails.
        activity.licenseRepository.executor.submit {}.get(20, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun activate(activity: MainActivity, key: String) {
        activity.binding.keyInput.setText(key)
        activity.binding.activateButton.performClick()
    }

    @Test
    fun launcherOpensTheScreenWithLicenceStateHwidAndItsButtons() {
        val activity = launch()
        val hwid = DeviceIdentity.getHwid(activity)
        assertEquals(activity.getString(R.string.license_state_inactive), activity.binding.licenseState.text.toString())
        assertEquals(activity.getString(R.string.hwid_label, hwid), activity.binding.hwidText.text.toString())

        activity.binding.copyHwidButton.performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(hwid, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(activity.getString(R.string.hwid_copied, hwid), ShadowToast.getTextOfLatestToast())

        activity.binding.detailsButton.performClick()
        assertEquals(View.VISIBLE, activity.binding.detailsText.visibility)
        activity.binding.detailsButton.performClick()
        assertEquals(View.GONE, activity.binding.detailsText.visibility)

        activity.binding.overlayButton.performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivityForResult.intent.action)
        activity.binding.privacyButton.performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // From here on, Robolectric throws ActivityNotFoundException for intents that no activity
        // can handle, so the channel button's failing start reaches its toast. The privacy click
        // above ran before this and so succeeded.
        shadowOf(activity.application).checkActivities(true)
        activity.binding.channelButton.performClick()
        assertEquals(activity.getString(R.string.cannot_open_telegram), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun activationIsRefusedByTheLicenceServerStandIn() {
        // Port 0 lets the system pick a free port, which is read back from server.address to build
        // the URL.
        val server = LicenseServerStub.start(0)
        try {
            val activity = launch()
            // commit() writes the server URL synchronously, so it is in place before the click
            // sends the request.
            activity.licenseRepository.prefs.edit()
                .putString("license_server_url", "http://127.0.0.1:" + server.address.port).commit()
            activate(activity, "abcd-1234-efgh")
            // Before settle the request is still in flight, so the button is disabled and shows
            // the verifying label.
            assertFalse(activity.binding.activateButton.isEnabled)
            assertEquals(activity.getString(R.string.btn_verifying), activity.binding.activateButton.text.toString())

            settle(activity)
            val message = ShadowToast.getTextOfLatestToast()
            // The key was typed in lower case and comes back in upper case in the server's
            // refusal.
            assertTrue(message, message.startsWith("Licence refused by the stand-in server: key ABCD-1234-EFGH"))
            assertTrue(activity.binding.activateButton.isEnabled)
            assertEquals(activity.getString(R.string.btn_activate), activity.binding.activateButton.text.toString())
            assertNull(activity.licenseRepository.prefs.getString("license_token", null))
            assertEquals(activity.getString(R.string.license_state_inactive), activity.binding.licenseState.text.toString())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun keysThatAreEmptyShortOrOfflineAreRefusedBeforeAnyRequest() {
        val activity = launch()
        // Three keys are tried: an empty one, a seven-character one and one starting with
        // offline-. Each is refused locally with the input-error toast. The button stays enabled,
        // whereas a running request disables it.
        for (key in listOf("", "ABC1234", "offline-12345678")) {
            activate(activity, key)
            assertEquals(activity.getString(R.string.err_invalid_key_input), ShadowToast.getTextOfLatestToast())
            assertTrue(activity.binding.activateButton.isEnabled)
        }
    }

    @Test
    fun startIsRefusedWithoutALicence() {
        val activity = launch()
        // The disclosure is marked accepted and overlay permission is granted, so the click
        // reaches the licence check. With no licence, the click neither asks for capture consent
        // nor starts a service.
        activity.licenseRepository.prefs.edit().putBoolean("prominent_disclosure_accepted_v1", true).commit()
        ShadowSettings.setCanDrawOverlays(true)
        activity.binding.startButton.performClick()
        assertEquals(activity.getString(R.string.activate_first), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertNull(shadowOf(activity.application).nextStartedService)
    }

    @Test
    fun stopStopsTheOverlayAndTheCapture() {
        val activity = launch()
        activity.binding.stopButton.performClick()
        // Each nextStoppedService call takes one stop record, so the two calls and the set check
        // that both services were stopped, in either order.
        val stopped = setOf(shadowOf(activity.application).nextStoppedService.component!!.className,
            shadowOf(activity.application).nextStoppedService.component!!.className)
        assertEquals(setOf(OverlayService::class.java.name, ScreenCaptureService::class.java.name), stopped)
        assertEquals(activity.getString(R.string.service_stopped), ShadowToast.getTextOfLatestToast())
    }

    /** Past the licence check (which no test can pass): the disclosure's agree, then the consent. */
    @Test
    fun disclosureAgreeIsRememberedAndTheConsentStartsBothServices() {
        val activity = launch()
        // BUTTON_POSITIVE stands for the user agreeing, and no dialog is passed.
        ProminentDisclosureClickListener(activity, MainActivityAction(activity, 1)).onClick(null, DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.licenseRepository.prefs.getBoolean("prominent_disclosure_accepted_v1", false))

        val consent = shadowOf(activity).nextStartedActivityForResult
        val token = Intent("projection-token")
        // The token is a plain intent with an action, so its action can be checked on the data
        // passed to ScreenCaptureService.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, token)
        val capture = shadowOf(activity.application).nextStartedService
        assertEquals(ScreenCaptureService::class.java.name, capture.component!!.className)
        assertEquals(Activity.RESULT_OK, capture.getIntExtra("extra_result_code", 0))
        assertEquals("projection-token", capture.getParcelableExtra("extra_projection_data", Intent::class.java)!!.action)
        // nextStartedService returns starts oldest first, so the consent result started
        // ScreenCaptureService before OverlayService.
        assertEquals(OverlayService::class.java.name, shadowOf(activity.application).nextStartedService.component!!.className)
    }
}
