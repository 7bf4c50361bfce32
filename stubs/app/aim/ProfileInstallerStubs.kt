// Stand-ins for the androidx.profileinstaller internals (ProfileInstaller's transcoder, the
// profile codec, the result reporter) that installBaselineProfile names, plus the coroutine
// context combiner that shares the ProfileCodec name, and material's EdgeTreatment (EdgeListener).
package app.aim

import android.content.Context
import android.content.res.AssetManager
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext

object ProfileCodec {
    val profileMagic = byteArrayOf(112, 114, 111, 0)
    val metadataMagic = byteArrayOf(112, 114, 109, 0)

    fun readProfile(input: InputStream, version: ByteArray, apkName: String): Any? = null

    fun readMetadata(input: InputStream, version: ByteArray, desiredVersion: ByteArray, profile: Any): Any? = profile

    fun writeProfile(output: OutputStream, desiredVersion: ByteArray, profile: Any): Boolean = false

    fun combineContexts(element: ContextElement, context: CoroutineContext): CoroutineContext = context
}

object CommonUtils {
    /**
     * A single read call may leave the tail zero-filled here, whereas profileinstaller's reader
     * loops until all bytes arrive and throws when the stream ends early.
     */
    fun readBytes(input: InputStream, length: Int): ByteArray = ByteArray(length).also { input.read(it) }
}

object ProfileResultReporter {
    fun reportInstallResult(context: Context, skipDiagnostics: Boolean) {
    }
}

class BaselineProfileWriter(
    assetManager: AssetManager,
    executor: Executor,
    val callback: ProfileCallback,
    val apkName: String,
    val profileFile: File
) {
    val desiredVersion: ByteArray? = null
    var deviceSupportsAot = false
    var profile: Any? = null
    var transcodedProfile: ByteArray? = null

    fun postResult(code: Int, data: Any?) {
        callback.onResultReceived(code, data)
    }

    fun openStreamFromAssets(assetManager: AssetManager, name: String): FileInputStream? = null
}

interface EdgeListener
