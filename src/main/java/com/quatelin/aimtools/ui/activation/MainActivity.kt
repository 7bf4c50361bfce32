/*
 * Runs the activation screen. onCreate sets the layout, creates the licence manager and the view
 * holder, and wires eight buttons to one listener class that tells them apart by a number from 0
 * to 7. refreshState rewrites the licence line, HWID and details from LicenseManager and
 * DeviceIdentity. It runs on every resume, when the overlay-permission screen returns and when
 * ResultSource reports an activation. A granted capture consent starts the capture service in the
 * foreground and then the overlay service, and stopOverlay stops both.
 */
package com.quatelin.aimtools.ui.activation

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.aim.DeviceIdentity
import app.aim.LicenseManager
import app.aim.MainActivityClickListener
import app.aim.SavedStateOwner
import com.quatelin.aimtools.R
import com.quatelin.aimtools.service.OverlayService
import com.quatelin.aimtools.service.ScreenCaptureService
import java.text.DateFormat
import java.util.Date

/**
 * The activation screen: licence state, HWID, key activation, and start/stop of the assistant.
 * Every button is served by MainActivityClickListener (its action number is given below).
 */
class MainActivity : AppCompatActivity(), SavedStateOwner {
    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var licenseRepository: LicenseManager
    lateinit var binding: ActivityMainBinding
    /**
     * Read on every refreshState; the details start hidden.
     */
    var detailsVisible = false

    /** The overlay-permission settings screen; coming back shows the new state. */
    val overlayLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { refreshState() }

    /** Screen-capture consent: a granted token starts the capture and the overlay. */
    val projectionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        // A refused or cancelled dialog, or a result without data, starts nothing.
        if (result.resultCode == RESULT_OK && data != null) {
            // The capture service receives the consent's result code and data intent as extras
            // under these exact keys.
            val capture = Intent(this, ScreenCaptureService::class.java)
                .putExtra("extra_result_code", result.resultCode)
                .putExtra("extra_projection_data", data)
            // Started as a foreground service, which on newer Android must call startForeground
            // soon after. The overlay starts as a plain service once the capture has been
            // requested.
            ContextCompat.startForegroundService(this, capture)
            startService(Intent(this, OverlayService::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        licenseRepository = LicenseManager(this)
        // Must come after setContentView, because ActivityMainBinding finds every view with
        // requireViewById, which throws when an id is missing from the current layout.
        binding = ActivityMainBinding(this)
        // The number is the listener's only way of telling which button fired, so each number must
        // stay matched to its button.
        binding.overlayButton.setOnClickListener(MainActivityClickListener(this, 0))
        binding.copyHwidButton.setOnClickListener(MainActivityClickListener(this, 1))
        binding.detailsButton.setOnClickListener(MainActivityClickListener(this, 2))
        binding.activateButton.setOnClickListener(MainActivityClickListener(this, 3))
        binding.startButton.setOnClickListener(MainActivityClickListener(this, 4))
        binding.stopButton.setOnClickListener(MainActivityClickListener(this, 5))
        binding.privacyButton.setOnClickListener(MainActivityClickListener(this, 6))
        binding.channelButton.setOnClickListener(MainActivityClickListener(this, 7))
    }

    /**
     * Refreshing on every return makes state changed elsewhere, such as in settings, show up.
     */
    override fun onResume() {
        super.onResume()
        refreshState()
    }

    /** Shows the licence state, the HWID and, when asked for, the device details. */
    fun refreshState() {
        // verifyLicense decides the text. Only when it passes is the stored expiry read and
        // formatted in the default locale's date style.
        binding.licenseState.text = if (licenseRepository.verifyLicense()) {
            // Expiry is stored as epoch milliseconds, the unit Date expects; a missing value reads
            // as 0.
            val expiry = licenseRepository.prefs.getLong("license_expiry_epoch", 0L)
            getString(R.string.license_state_active, DateFormat.getDateInstance().format(Date(expiry)))
        } else {
            getString(R.string.license_state_inactive)
        }
        binding.hwidText.text = getString(R.string.hwid_label, DeviceIdentity.getHwid(this))
        // The details text is always filled, with manufacturer and model joined by a space; only
        // its visibility follows detailsVisible.
        binding.detailsText.text = getString(R.string.details_text, DeviceIdentity.getDeviceId(this), Build.MANUFACTURER + " " + Build.MODEL)
        // GONE rather than INVISIBLE, so hidden details take no layout space.
        binding.detailsText.visibility = if (detailsVisible) View.VISIBLE else View.GONE
    }

    /** Stops the overlay and the screen capture. */
    fun stopOverlay() {
        // Both stop requests are sent whether or not each service is running; stopping one that is
        // not running is harmless.
        stopService(Intent(this, OverlayService::class.java))
        stopService(Intent(this, ScreenCaptureService::class.java))
    }
}

/** The views of activity_main that the screen and its listeners use. */
class ActivityMainBinding(activity: MainActivity) {
    /**
     * Every lookup runs once at construction, so the holder only knows views from the layout set
     * before it was built.
     */
    val licenseState: TextView = ActivityCompat.requireViewById(activity, R.id.tvLicenseState)
    val hwidText: TextView = ActivityCompat.requireViewById(activity, R.id.tvHwid)
    val detailsText: TextView = ActivityCompat.requireViewById(activity, R.id.tvDetails)
    val keyInput: EditText = ActivityCompat.requireViewById(activity, R.id.etLicenseKey)
    val activateButton: Button = ActivityCompat.requireViewById(activity, R.id.btnActivate)
    val overlayButton: Button = ActivityCompat.requireViewById(activity, R.id.btnOverlayPermission)
    val copyHwidButton: Button = ActivityCompat.requireViewById(activity, R.id.btnCopyHwid)
    val detailsButton: Button = ActivityCompat.requireViewById(activity, R.id.btnDetails)
    val startButton: Button = ActivityCompat.requireViewById(activity, R.id.btnStart)
    val stopButton: Button = ActivityCompat.requireViewById(activity, R.id.btnStop)
    val privacyButton: Button = ActivityCompat.requireViewById(activity, R.id.btnPrivacy)
    val channelButton: Button = ActivityCompat.requireViewById(activity, R.id.btnChannel)
}
