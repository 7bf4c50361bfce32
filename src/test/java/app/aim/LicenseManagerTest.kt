/*
 * Tests LicenseManager against stored tokens and a local server stub. The first test writes raw or
 * stored tokens into its preferences and requires verifyLicense to refuse each one. The second
 * points the server URL at the stub, then at the same port after the stub has stopped. It waits on
 * the manager's executor and the main looper before reading the callbacks' outcomes.
 */
package app.aim

import android.os.Looper
import android.util.Base64
import licenseserver.LicenseServerStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    private val repository = LicenseManager(RuntimeEnvironment.getApplication())
    /**
     * One day in milliseconds: 86 400 000.
     */
    private val day = 24 * 3600 * 1000L

    /**
     * commit writes synchronously, so the values are stored before verifyLicense reads them.
     */
    private fun token(value: String, expiry: Long) =
        repository.prefs.edit().putString("license_token", value).putLong("license_expiry_epoch", expiry).commit()

    @Test
    fun verifyLicenseRefusesMissingExpiredTamperedForeignAndOfflineTokens() {
        // Nothing stored yet, so the check fails.
        assertFalse(repository.verifyLicense())

        token("c29tZXRoaW5n", System.currentTimeMillis() - day)
        assertFalse(repository.verifyLicense())

        // A well-formed Base64 token of 48 bytes, with an expiry still in the future.
        token(Base64.encodeToString(ByteArray(48) { it.toByte() }, Base64.NO_WRAP), System.currentTimeMillis() + day)
        assertFalse(repository.verifyLicense())

        // Well-formed tokens, sealed with the device's key, that are still not a licence for it.
        repository.storeLicense("ABCD-1234-EFGH", "ANOTHER-DEVICE", System.currentTimeMillis() + day, "")
        assertFalse(repository.verifyLicense())
        val hwid = UuidHolder.getHardwareId(repository.holder)
        repository.storeLicense("OFFLINE-12345678", hwid, System.currentTimeMillis() + day, "")
        assertFalse(repository.verifyLicense())
        // The refused offline token is also wiped from the preferences.
        assertNull(repository.prefs.getString("license_token", null))
        assertEquals(0.84, MathUtils.trustScore, 0.0)
    }

    @Test
    fun serverCheckReportsTheStandInsRefusalAndAnUnreachableServer() {
        val outcomes = mutableListOf<Any>()
        val onResult = object : CancelHandler { override fun invoke(status: LicenseStatus) { outcomes.add(status) } }
        val onOffline = object : Provider { override fun getValue(): Any? = outcomes.add("offline") }
        repository.prefs.edit().putString("license_raw_key", "ABCD-1234-EFGH").commit()
        val server = LicenseServerStub.start(0)
        val url = "http://127.0.0.1:" + server.address.port
        try {
            repository.prefs.edit().putString("license_server_url", url).commit()
            repository.checkLicenseAsync(true, onResult, onOffline, onResult)
            // Waiting on an empty task queued after the check lets the test continue once the
            // executor reaches it, or fail after 20 s.
            repository.executor.submit {}.get(20, TimeUnit.SECONDS)
        } finally {
            server.stop(0)
        }
        // The stub is stopped by now, so this check finds nothing listening on the port.
        repository.checkLicenseAsync(true, onResult, onOffline, onResult)
        repository.executor.submit {}.get(20, TimeUnit.SECONDS)
        // Runs pending main-looper posts, so callbacks delivered there are recorded before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(LicenseStatus.EXPIRED, "offline"), outcomes)
    }
}
