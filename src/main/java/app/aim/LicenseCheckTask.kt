/*
 * Runs one licence check and reports it through exactly one main-thread post. With no online check
 * or no key, the status comes from the local flag alone. Otherwise the key, identifiers and local
 * verdict go to the server's check path, and the reply decides which callback fires.
 */
package app.aim

import org.json.JSONObject

/**
 * A licence check (on the repository's executor). Without checkOnInternet, or with no key stored,
 * it reports the local verdict; otherwise it asks the licence server. The outcome reaches the
 * callbacks on the main thread: onResult with the verdict, onBlocked with BLOCKED when the server
 * blocks the device, onOffline when the server can't be reached.
 */
class LicenseCheckTask(
    val repository: LicenseManager,
    val hardwareId: String,
    val localLicense: Boolean,
    val rawKey: String,
    val deviceTag: String?,
    val deviceInfo: String,
    val checkOnInternet: Boolean,
    val onBlocked: CancelHandler?,
    val onOffline: Provider?,
    val onResult: CancelHandler?
) : Runnable {
    override fun run() {
        if (!checkOnInternet || rawKey.isEmpty()) {
            // A valid local licence wins even without a key. Otherwise an empty key is NONE, and a
            // key without a valid local licence is EXPIRED.
            val status = if (localLicense) LicenseStatus.VALID else if (rawKey.isEmpty()) LicenseStatus.NONE else LicenseStatus.EXPIRED
            repository.handler.post { onResult?.invoke(status) }
            return
        }
        try {
            val request = JSONObject()
                .put("key", rawKey)
                .put("hwid", hardwareId)
                .put("device_tag", deviceTag ?: JSONObject.NULL)
                .put("device_info", deviceInfo)
                .put("local_valid", localLicense)
            val response = LicenseManager.postJson(repository.serverUrl("/check"), request)
            // blocked is tested before valid, so a blocked reply never reaches onResult even if it
            // also says valid.
            if (response.optBoolean("blocked", false)) {
                repository.handler.post { onBlocked?.invoke(LicenseStatus.BLOCKED) }
            } else {
                val status = if (response.optBoolean("valid", false)) LicenseStatus.VALID else LicenseStatus.EXPIRED
                repository.handler.post { onResult?.invoke(status) }
            }
        } catch (e: Exception) {
            // Any failure, including a malformed reply, counts as offline. Each callback may be
            // null, and then the outcome is dropped.
            repository.handler.post { onOffline?.getValue() }
        }
    }
}
