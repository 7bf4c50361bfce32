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
import app.aim.Cc
import app.aim.Ci
import app.aim.Dd
import app.aim.E3
import app.aim.K2
import app.aim.L9
import app.aim.Lh
import app.aim.M6
import app.aim.P9
import app.aim.Pd
import app.aim.Qj
import app.aim.Rd
import app.aim.Sd
import app.aim.Yh
import app.aim.ff
import app.aim.g8
import app.aim.l0
import app.aim.m0
import app.aim.t9
import app.aim.ud
import app.aim.yi

class LicenseManager() : E3, l0 {
    @JvmField
    var holder: Any? = null
    @JvmField
    var prefs: Any? = null
    @JvmField
    var handler: Any? = null
    @JvmField
    var executor: Any? = null

    constructor(context: Context) : this() {
        holder = context
        prefs = context.getSharedPreferences("ydz_aim_prefs", Context.MODE_PRIVATE)
        handler = Handler(Looper.getMainLooper())
        executor = Executors.newSingleThreadExecutor()
    }

    // The fields hold different collections depending on the requested variant.
    constructor(i: Int) : this() {
        when (i) {
            3 -> {
                holder = ArrayList<Any?>()
                prefs = HashMap<Any?, Any?>()
                handler = HashMap<Any?, Any?>()
            }
            7 -> {
                holder = K2()
                prefs = SparseArray<Any?>()
                handler = Cc()
                executor = K2()
            }
            else -> {
                holder = ff(10)
                prefs = Lh()
                handler = ArrayList<Any?>()
                executor = HashSet<Any?>()
            }
        }
    }

    fun getActiveFragments(): ArrayList<P9> {
        val arrayList = java.util.ArrayList<P9>()
        val values = (this.prefs as java.util.HashMap<*, *>).values
        for (value in values) {
            if (value != null) {
                arrayList.add(value as P9)
            }
        }
        return arrayList
    }

    fun getActiveFragment(s: String?): t9? {
        val linkedHashMap = this.prefs as java.util.HashMap<*, *>
        val o = linkedHashMap[s]
        val o2 = o as P9?
        if (o2 != null) {
            return o2.c
        }
        return null
    }

    // Looks the fragment up among the active ones and their child fragments.
    fun findFragment(s: String): t9? {
        for (value in (this.prefs as java.util.HashMap<*, *>).values) {
            if (value != null) {
                var c: t9? = (value as P9).c
                if (s != c!!.e) {
                    c = c.t.c.findFragment(s)
                }
                if (c != null) {
                    return c
                }
            }
        }
        return null
    }

    fun getAddedFragments(): List<Any?> {
        if ((this.holder as ArrayList<Any?>).isEmpty()) {
            return Collections.emptyList()
        }
        synchronized(this.holder as ArrayList<Any?>) {
            val arrayList = java.util.ArrayList<Any?>(this.holder as ArrayList<Any?>)
            return arrayList
        }
    }

    fun getFragmentStates(): ArrayList<t9?> {
        val arrayList = java.util.ArrayList<t9?>()
        val values = (this.prefs as java.util.HashMap<*, *>).values
        for (value2 in values) {
            if (value2 != null) {
                val c = (value2 as P9).c
                arrayList.add(c)
                continue
            }
            arrayList.add(null)
        }
        return arrayList
    }

    // Decrypts the stored token and checks its hardware id, expiry and signature.
    fun verifyLicense(): Boolean {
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
        if (System.currentTimeMillis() >= long) {
            MathUtils.trustScore = 0.84
            return false
        }
        var s: String? = null
        try {
            val bytes = Base64.decode(string, 2)
            if (bytes.size >= 12) {
                val bytes2 = ByteArray(12)
                val bytes3 = ByteArray(bytes.size - 12)
                System.arraycopy(bytes, 0, bytes2, 0, 12)
                System.arraycopy(bytes, 12, bytes3, 0, bytes3.size)
                val o = MathUtils.licenseKey()
                val instance = Cipher.getInstance("AES/GCM/NoPadding")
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
        val strings = s.split(":")
        val size = strings.size
        if (size < 4) {
            MathUtils.trustScore = 0.84
            return false
        }
        val str = strings[0]
        val uid = strings[1]
        val lVar = strings[2].toLongOrNull() ?: 0L
        val str2 = strings[3]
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
        if (uid != uuid || lVar != long) {
            MathUtils.trustScore = 0.84
            return false
        }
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
        if (!str2.equals(sha1, true) && !str2.equals(s9, true)) {
            MathUtils.trustScore = 0.84
            return false
        }
        MathUtils.trustScore = 1.0
        return true
    }

    fun checkLicenseAsync(
        checkOnInternet: Boolean,
        onResult: CancelHandler,
        onOffline: Provider<*>,
        onBlocked: CancelHandler
    ) {
        val key =
            (this.prefs as SharedPreferences).getString("license_raw_key", null)
        val to_kill = key ?: ""
        val localLicense = this.verifyLicense()
        val uid = UuidHolder.deviceUuid
        val context = this.holder as Context
        val hardwareId = UuidHolder.getHardwareId(context)
        val deviceTag = UuidHolder.getDeviceTag(context)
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
        val str = rawKey + ":" + uid + ":" + expiry + ":"
        val sig2 = if (sig.isEmpty()) computeSignature(rawKey, uid, expiry) else sig
        val str2 = str + sig2
        val o = MathUtils.licenseKey()
        val instance = Cipher.getInstance("AES/GCM/NoPadding")
        instance.init(1, o)
        val iv = instance.getIV()
        val getBytes = str2.toByteArray(Charsets.UTF_8)
        val bytes = instance.doFinal(getBytes)
        val bytes2 = ByteArray(iv.size + bytes.size)
        System.arraycopy(iv, 0, bytes2, 0, iv.size)
        System.arraycopy(bytes, 0, bytes2, iv.size, bytes.size)
        val encodeToString = Base64.encodeToString(bytes2, 2)
        (this.prefs as SharedPreferences).edit()
            .putString("license_raw_key", rawKey)
            .putString("license_token", encodeToString)
            .putLong("license_expiry_epoch", expiry)
            .apply()
    }

    fun addFragment(fragment: t9) {
        if ((this.holder as ArrayList<Any?>).contains(fragment)) {
            throw IllegalStateException("Fragment already added: " + fragment)
        }
        synchronized(this.holder as ArrayList<Any?>) {
            (this.holder as ArrayList<Any?>).add(fragment)
        }
        fragment.k = true
    }

    fun makeInactive(fragmentRecord: P9) {
        val component: t9 = fragmentRecord.c
        if (component.A) {
            (this.executor as L9).d(component)
        }
        if ((this.prefs as java.util.HashMap<Any?, Any?>).put(component.e, null) != null && Log.isLoggable("FragmentManager", 2)) {
            component.toString()
        }
    }

    fun makeActive(fragmentRecord: P9) {
        val component: t9 = fragmentRecord.c
        if ((this.prefs as HashMap<Any?, Any?>).get(component.e) != null) {
            return
        }
        (this.prefs as HashMap<Any?, Any?>).put(component.e, fragmentRecord)
        if (Log.isLoggable("FragmentManager", 2)) {
            component.toString()
        }
    }

    // Depth-first visit that appends each node after its dependencies.
    fun visitGraph(obj: Any?, arrayList: ArrayList<Any?>, set: HashSet<Any?>) {
        if (arrayList.contains(obj)) {
            return
        }
        if (set.contains(obj)) {
            throw RuntimeException("This graph contains cyclic dependencies")
        }
        set.add(obj)
        val objCopyUtils = this.prefs as Lh
        val orDefault = objCopyUtils.getOrDefault(obj, null) as java.util.ArrayList<Any?>?
        if (orDefault != null) {
            val size = orDefault.size
            for (i in 0 until size) {
                visitGraph(orDefault[i], arrayList, set)
            }
        }
        set.remove(obj)
        arrayList.add(obj)
    }

    override fun l() {
        val a = this.holder as View
        a.clearAnimation()
        (this.prefs as ViewGroup).endViewTransition(a)
        (this.handler as M6).d()
        if (Log.isLoggable("FragmentManager", 2)) {
            val vVar = this.executor as Yh
            Objects.toString(vVar)
        }
    }

    override fun f(m: m0, menu: ud): Boolean {
        val actionMode = this.getActionMode(m)
        val t0 = this.executor as Lh
        var menu4 = t0.getOrDefault(menu, null) as Menu?
        if (menu4 == null) {
            val pd = Pd(this.prefs as Context?, menu)
            menu4 = pd
            t0.put(menu, pd)
        }
        return (this.holder as ActionMode.Callback).onCreateActionMode(actionMode, menu4)
    }

    fun getActionMode(m: m0): yi {
        val arrayList = this.handler as ArrayList<yi?>
        for (yi1 in arrayList) {
            if (yi1 != null && yi1.b === m) {
                return yi1
            }
        }
        val yi2 = yi(this.prefs as Context?, m)
        arrayList.add(yi2)
        return yi2
    }

    override fun e(m: m0, menu: Menu): Boolean {
        val actionMode = getActionMode(m)
        val t0 = this.executor as Lh
        var menu4 = t0.getOrDefault(menu, null) as Menu?
        if (menu4 == null) {
            val pd = Pd(this.prefs as Context?, menu as ud?)
            menu4 = pd
            t0.put(menu, pd)
        }
        return (this.holder as ActionMode.Callback).onPrepareActionMode(actionMode, menu4)
    }

    override fun c(m: m0) {
        val actionMode = this.getActionMode(m)
        (this.holder as ActionMode.Callback).onDestroyActionMode(actionMode)
    }

    override fun b(m: m0, menuItem: MenuItem): Boolean {
        val actionMode = this.getActionMode(m)
        val dd = Dd(this.prefs as Context?, menuItem as Ci?)
        return (this.holder as ActionMode.Callback).onActionItemClicked(actionMode, dd)
    }

    // Builds the codepoint table and the lookup tree from the metadata list.
    constructor(typeface: Typeface, rd: Rd) : this() {
        this.executor = typeface
        this.holder = rd
        this.handler = Sd(1024)
        val a = rd.a(6)
        val uVar: Int
        if (a != 0) {
            val bytes = a + rd.a
            val start = (rd.d as ByteBuffer).getInt(bytes) + bytes
            uVar = (rd.d as ByteBuffer).getInt(start)
        } else {
            uVar = 0
        }

        this.prefs = CharArray(uVar * 2)
        val a2 = rd.a(6)
        val uVar2: Int
        if (a2 != 0) {
            val bytes2 = a2 + rd.a
            val start2 = (rd.d as ByteBuffer).getInt(bytes2) + bytes2
            uVar2 = (rd.d as ByteBuffer).getInt(start2)
        } else {
            uVar2 = 0
        }
        for (i in 0 until uVar2) {
            val qj = Qj(this, i)
            val qj2 = qj.c()
            val a3 = qj2.a(4)
            val codePoint = if (a3 != 0) (qj2.d as ByteBuffer).getInt(a3 + qj2.a) else 0
            Character.toChars(codePoint, this.prefs as CharArray, i * 2)
            g8.e(qj.b() > 0, "invalid metadata codepoint length")
            val length = qj.b() - 1
            (this.handler as Sd).a(qj, 0, length)
        }
    }

    companion object {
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
            url.setConnectTimeout(8000)
            url.setReadTimeout(8000)
            url.setDoOutput(true)
            url.setUseCaches(false)
            url.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            url.setRequestProperty("Accept", "application/json")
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
                val cArr = CharArray(8192)
                var read = bufferedReader.read(cArr)
                while (read >= 0) {
                    stringWriter.write(cArr, 0, read)
                    read = bufferedReader.read(cArr)
                }
                stringWriter.toString()
            }
            url.disconnect()
            return JSONObject(readText)
        }
    }
}
