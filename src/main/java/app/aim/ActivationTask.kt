/*
 * Runs one activation on a worker thread. It builds a JSON body from the key, both device
 * identifiers, the device info and the environment verdict, then posts it to the server's activate
 * path. The reply becomes a BooleanResultTask that is handed to the repository's handler.
 */
package app.aim

import com.quatelin.aimtools.R
import org.json.JSONObject

/**
 * Sends a key to the licence server (on the repository's executor) and hands its answer to the
 * screen through BooleanResultTask on the main thread. Only a granted licence is stored.
 */
class ActivationTask(
    val repository: LicenseManager,
    val key: String,
    val deviceId: String,
    val hwid: String,
    val deviceInfo: String,
    val security: AppChecks.Result,
    val onResult: ResultSource
) : Runnable {
    override fun run() {
        val context = repository.holder
        val outcome = try {
            val request = JSONObject()
                .put("key", key)
                .put("device_id", deviceId)
                .put("hwid", hwid)
                .put("device_info", deviceInfo)
                .put("security_passed", security.passed)
            val response = LicenseManager.postJson(repository.serverUrl("/activate"), request)
            // A missing or false success field counts as a refusal, and the server's own message
            // is preferred to the local default text.
            if (response.optBoolean("success", false)) {
                // getString and getLong throw on a missing uid or expiry, which sends a success
                // reply into the catch branch before storeLicense is ever called.
                repository.storeLicense(key, response.getString("uid"), response.getLong("expiry"), response.optString("sig", ""))
                BooleanResultTask(onResult, response.optString("message", context.getString(R.string.activation_ok)), 0)
            } else {
                BooleanResultTask(onResult, response.optString("message", context.getString(R.string.err_activation_refused)), 1)
            }
        } catch (e: Exception) {
            BooleanResultTask(onResult, context.getString(R.string.err_server_unreachable, e.toString()), 1)
        }
        // Every path, the exception included, ends in exactly this one post, so the screen always
        // receives an answer.
        repository.handler.post(outcome)
    }
}
