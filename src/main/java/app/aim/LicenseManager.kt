/*
 * Stores a licence token encrypted in app preferences, checks it on the device, and sends
 * background checks to a licence server. storeLicense joins the raw key, hardware id, expiry and
 * signature with colons and encrypts the result with AES-GCM under MathUtils.licenseKey(). It puts
 * the IV in front and saves Base64 text in "ydz_aim_prefs". verifyLicense undoes these steps and
 * sets MathUtils.trustScore to 1.0 only when every check passes. checkLicenseAsync runs
 * verifyLicense on the calling thread, then queues a LicenseCheckTask with the result and device
 * details. Build the object with the Context constructor, because the no-argument one leaves every
 * lateinit field unset.
 */
package app.aim

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.util.SparseArray
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.Objects
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONException

class LicenseManager() {
    lateinit var holder: Context
    lateinit var prefs: SharedPreferences
    lateinit var handler: Handler
    /**
     * A single worker thread, so queued licence tasks run one at a time in the order they were
     * submitted.
     */
    lateinit var executor: ExecutorService

    constructor(context: Context) : this() {
        holder = context
        prefs = context.getSharedPreferences("ydz_aim_prefs", Context.MODE_PRIVATE)
        handler = Handler(Looper.getMainLooper())
        executor = Executors.newSingleThreadExecutor()
    }

    // Decrypts the stored token and checks its hardware id, expiry and signature.
    fun verifyLicense(): Boolean {
        // A failed integrity check ends verification before any preference is read.
        if (!MathUtils.checkIntegrity(this.holder as Context).isValid) {
            MathUtils.trustScore = 0.84
            return false
        }
        val string =
            (this.prefs as SharedPreferences).getString("license_token", null)
        val long = (this.prefs as SharedPreferences).getLong("license_expiry_epoch", 0L)
        if (string == null || string.length == 0) {
            MathUtils.trustScore = 0.84
            return false
        }
        // Expiry is compared in epoch milliseconds, and the stored default of 0 makes a missing
        // expiry count as already expired.
        if (System.currentTimeMillis() >= long) {
            MathUtils.trustScore = 0.84
            return false
        }
        var s: String? = null
        try {
            // Flag 2 is NO_WRAP, which matches storeLicense. The first 12 bytes are the GCM IV and
            // the rest is ciphertext plus tag. A token shorter than 12 bytes leaves s null and
            // fails the check below.
            val bytes = Base64.decode(string, 2)
            if (bytes.size >= 12) {
                val bytes2 = ByteArray(12)
                val bytes3 = ByteArray(bytes.size - 12)
                System.arraycopy(bytes, 0, bytes2, 0, 12)
                System.arraycopy(bytes, 12, bytes3, 0, bytes3.size)
                val o = MathUtils.licenseKey()
                val instance = Cipher.getInstance("AES/GCM/NoPadding")
                // Mode 2 is DECRYPT_MODE. If the token was altered or the key differs, doFinal
                // throws, and the catch turns that into a failed check.
                instance.init(2, o, GCMParameterSpec(128, bytes2))
                val doFinal = instance.doFinal(bytes3)
                s = String(doFinal, Charsets.UTF_8)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            s = null
        }
        if (s == null || s.length == 0) {
            MathUtils.trustScore = 0.84
            return false
        }
        // The plaintext has the form rawKey:hwid:expiry:signature. For example, "K1:abc:5000:9f"
        // splits into four parts. Parts after the fourth are ignored.
        val strings = s.split(":")
        val size = strings.size
        if (size < 4) {
            MathUtils.trustScore = 0.84
            return false
        }
        val str = strings[0]
        val uid = strings[1]
        // An expiry that is not a number becomes 0. It can never equal the stored expiry, because
        // that value already passed the future-time check.
        val lVar = strings[2].toLongOrNull() ?: 0L
        val str2 = strings[3]
        // Keys with this prefix are rejected, and all three licence entries are removed so the
        // next check finds no token.
        if (str.startsWith("OFFLINE-")) {
            MathUtils.trustScore = 0.84
            (this.prefs as SharedPreferences).edit()
                .remove("license_raw_key")
                .remove("license_token")
                .remove("license_expiry_epoch")
                .apply()
            MathUtils.trustScore = 0.84
            return false
        }
        val a = UuidHolder.deviceUuid
        val uuid = UuidHolder.getHardwareId(this.holder as Context)
        // The token must name this device's hardware id, and its inner expiry must equal the
        // separately stored one, so changing only the stored expiry fails.
        if (uid != uuid || lVar != long) {
            MathUtils.trustScore = 0.84
            return false
        }
        // Two signatures are accepted. One is computeSignature's HMAC with the shared secret. The
        // other is an HMAC keyed by a fixed prefix plus the first 16 characters of uid. If that
        // second HMAC throws, s9 stays "0000".
        val sha1 = computeSignature(str, uid, lVar)
        var s9 = "0000"
        try {
            val instance2 = Mac.getInstance("HmacSHA256")
            val str4 = "HWID_SEAL_PREFIX_PLACEHOLDER_" + uid.take(16)
            instance2.init(SecretKeySpec(str4.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            val doFinal2 = instance2.doFinal((str + "|" + uid + "|" + lVar).toByteArray(Charsets.UTF_8))
            s9 = doFinal2.joinToString("") { "%02x".format(it) }
        } catch (e2: Exception) {
        }
        // Both are hex strings, compared without regard to case.
        if (!str2.equals(sha1, true) && !str2.equals(s9, true)) {
            MathUtils.trustScore = 0.84
            return false
        }
        MathUtils.trustScore = 1.0
        return true
    }

    fun checkLicenseAsync(
        checkOnInternet: Boolean,
        onResult: CancelHandler?,
        onOffline: Provider?,
        onBlocked: CancelHandler?
    ) {
        val key =
            (this.prefs as SharedPreferences).getString("license_raw_key", null)
        // A missing raw key is passed to the task as an empty string.
        val to_kill = key ?: ""
        // The local result is computed synchronously before the task is queued, so it reflects the
        // preferences at the time of the call.
        val localLicense = this.verifyLicense()
        val uid = UuidHolder.deviceUuid
        val context = this.holder as Context
        val hardwareId = UuidHolder.getHardwareId(context)
        val deviceTag = UuidHolder.getDeviceTag(context)
        // Gives text such as "Maker Model (Android 14)".
        val deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")"
        val r = LicenseCheckTask(this, hardwareId, localLicense, to_kill, deviceTag, deviceInfo, checkOnInternet, onBlocked, onOffline, onResult)
        (this.executor as ExecutorService).execute(r)
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchProviderException::class, InvalidAlgorithmParameterException::class, KeyStoreException::class, UnrecoverableKeyException::class, IOException::class, CertificateException::class, NoSuchPaddingException::class, InvalidKeyException::class, BadPaddingException::class, IllegalBlockSizeException::class)
    fun storeLicense(
        rawKey: String,
        uid: String,
        expiry: Long,
        sig: String
    ) {
        // The fields must not contain ':', because verifyLicense splits on it and needs the
        // signature in fourth place.
        val str = rawKey + ":" + uid + ":" + expiry + ":"
        // An empty sig is replaced by a signature computed on the device with the same HMAC the
        // verifier checks.
        val sig2 = if (sig.isEmpty()) computeSignature(rawKey, uid, expiry) else sig
        val str2 = str + sig2
        val o = MathUtils.licenseKey()
        val instance = Cipher.getInstance("AES/GCM/NoPadding")
        // Mode 1 is ENCRYPT_MODE with no parameters, so the provider makes a fresh IV, which getIV
        // reads back. verifyLicense expects that IV to be 12 bytes.
        instance.init(1, o)
        val iv = instance.getIV()
        val getBytes = str2.toByteArray(Charsets.UTF_8)
        val bytes = instance.doFinal(getBytes)
        val bytes2 = ByteArray(iv.size + bytes.size)
        System.arraycopy(iv, 0, bytes2, 0, iv.size)
        System.arraycopy(bytes, 0, bytes2, iv.size, bytes.size)
        // NO_WRAP matches the decode in verifyLicense. Storing the expiry in plain form lets
        // verifyLicense check it before decrypting.
        val encodeToString = Base64.encodeToString(bytes2, 2)
        (this.prefs as SharedPreferences).edit()
            .putString("license_raw_key", rawKey)
            .putString("license_token", encodeToString)
            .putLong("license_expiry_epoch", expiry)
            .apply()
    }

    // The licence server's address is a setting (ydz_aim_prefs "license_server_url"); by default
    // a server on this machine.
    fun serverUrl(path: String): String =
        (prefs.getString("license_server_url", null) ?: DEFAULT_SERVER_URL).trimEnd('/') + path

    companion object {
        const val DEFAULT_SERVER_URL = "http://127.0.0.1:8787"

        @JvmStatic
        fun secretKey(): ByteArray {
            val str = "SERVER_SECRET_PLACEHOLDER"
            val bytes = str.toByteArray(Charsets.UTF_8)
            return bytes
        }

        @JvmStatic
        fun computeSignature(rawKey: String?, uid: String?, expiry: Long): String {
            val sig1 = "0000"
            try {
                val instance = Mac.getInstance("HmacSHA256")
                instance.init(SecretKeySpec(secretKey(), "HmacSHA256"))
                val bytes = (rawKey + "|" + uid + "|" + expiry).toByteArray(Charsets.UTF_8)
                val doFinal = instance.doFinal(bytes)
                val joinToString = doFinal.joinToString("") { "%02x".format(it) }
                return joinToString
            } catch (e: Exception) {
                return sig1
            }
        }

        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun postJson(urlStr: String, request: JSONObject): JSONObject {
            val openConnection = URL(urlStr).openConnection()
            val url = openConnection as HttpURLConnection
            url.setRequestMethod("POST")
            // Connecting and each read may each take up to 8 seconds before an IOException is
            // thrown.
            url.setConnectTimeout(8000)
            url.setReadTimeout(8000)
            url.setDoOutput(true)
            url.setUseCaches(false)
            url.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            url.setRequestProperty("Accept", "application/json")
            // use closes the writer, and with it the request body, before responseCode sends the
            // request and waits.
            OutputStreamWriter(url.outputStream, Charsets.UTF_8).use { outputStreamWriter ->
                outputStreamWriter.write(request.toString())
                outputStreamWriter.flush()
            }

            val responseCode =
                url.responseCode
            val stream =
                if (responseCode in 200..299) url.inputStream else url.errorStream
            val readText = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { bufferedReader ->
                val stringWriter = StringWriter()
                // Reads in 8192-character chunks until read returns -1 at end of stream.
                val cArr = CharArray(8192)
                var read = bufferedReader.read(cArr)
                while (read >= 0) {
                    stringWriter.write(cArr, 0, read)
                    read = bufferedReader.read(cArr)
                }
                stringWriter.toString()
            }
            // Runs only after the body is fully read, because the stream belongs to this
            // connection.
            url.disconnect()
            return JSONObject(readText)
        }
    }
}
