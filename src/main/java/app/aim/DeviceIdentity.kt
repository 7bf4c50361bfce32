/*
 * Derives the identifiers sent to the licence server. UuidHolder builds a name-based UUID from
 * build fields and hashes it together with the Android id into the HWID. DeviceIdentity exposes
 * that HWID, plus a device id that falls back to the UUID when the system has no Android id.
 */
package app.aim

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/** The device's identity, to which a licence is bound. */
object UuidHolder {
    /** Built from the hardware's build fields, so it needs no Context and stays the same across runs. */
    @JvmField
    val deviceUuid: String = UUID.nameUUIDFromBytes(
        (Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT)
            .toByteArray(Charsets.UTF_8)
    ).toString()

    /** The HWID: 32 hex digits of SHA-256 over the Android id and [deviceUuid]. */
    @JvmStatic
    fun getHardwareId(context: Context): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((getDeviceTag(context).orEmpty() + "|" + deviceUuid).toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the 32 bytes give 64 digits. take(32)
        // keeps the first 16 bytes' worth before uppercasing.
        return digest.joinToString("") { "%02x".format(it) }.take(32).uppercase(Locale.ROOT)
    }

    /** The Android id (Settings.Secure.ANDROID_ID); null where the system has none. */
    @JvmStatic
    fun getDeviceTag(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}

/** The identity the activation screen shows and sends with an activation. */
object DeviceIdentity {
    @JvmStatic
    fun getHwid(context: Context): String = UuidHolder.getHardwareId(context)

    @JvmStatic
    fun getDeviceId(context: Context): String = UuidHolder.getDeviceTag(context) ?: UuidHolder.deviceUuid
}
