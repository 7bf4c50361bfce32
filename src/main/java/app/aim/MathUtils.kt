/*
 * Keeps the tracer's cushion constant alongside the licence helpers. These are a package-name
 * test, which AppChecks uses, and the derivation of the AES key for the stored token. trustScore
 * is mutable state shared through this object.
 */
package app.aim

import android.content.Context
import java.security.Key
import java.security.MessageDigest
import javax.crypto.spec.SecretKeySpec

/**
 * Shared constants and checks: the cushion model of the path tracer and the licence integrity
 * helpers that LicenseManager uses.
 */
object MathUtils {
    /** The cushion's share of the ball's speed returned at full power (the tracer's peak). */
    @JvmField
    val cushionElasticity = 0.88

    /** Confidence in the stored licence: 1.0 once verifyLicense accepts it, 0.84 after a failure. */
    @JvmStatic
    var trustScore = 0.0

    /** Outcome of [checkIntegrity]. */
    class IntegrityResult(@JvmField val isValid: Boolean)

    /** The app runs under its own package name, i.e. it has not been repackaged. */
    @JvmStatic
    fun checkIntegrity(context: Context): IntegrityResult =
        IntegrityResult(context.packageName == "com.quatelin.aimtools")

    /**
     * The AES key that protects the stored licence token, derived on the device from its identity
     * (the Android Keystore is not available on every host this app runs on, e.g. Robolectric).
     */
    @JvmStatic
    fun licenseKey(): Key {
        /**
         * SHA-256 yields 32 bytes, so SecretKeySpec holds a 256-bit AES key. It depends only on
         * the fixed prefix and deviceUuid, so it is the same on every run and nothing needs to be
         * stored.
         */
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(("ydz_aim_token|" + UuidHolder.deviceUuid).toByteArray(Charsets.UTF_8))
        return SecretKeySpec(digest, "AES")
    }
}
