/*
 * Fetches the account status for the given origin and uuid off the main thread. Only when it
 * reports ok is it kept in memory and Prefs, after which the expiry and cabinet views are redrawn.
 */
package app.core

import com.raldarex.vpn.MainActivity
import com.raldarex.vpn.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches account info and caches the account flags, expiry, traffic and cabinet URL.
 */
internal suspend fun MainActivity.refreshAccount(origin: String, uuid: String) {
    val status = withContext(Dispatchers.IO) { SubscriptionImporter.accountInfo(this@refreshAccount, origin, uuid) } ?: return
    if (!status.ok) return
    lastAccount = status
    Prefs.saveAccountFlags(this, status.enabled && status.live, status.blockReason)
    if (status.expires > 0) {
        // Gigabytes become bytes by multiplying by 1024 three times, so 1 GB is 1073741824 bytes;
        // expiry and traffic are saved only when expires is positive.
        val usedB = (status.usedGb * 1024 * 1024 * 1024).toLong()
        val totalB = (status.trafficGb * 1024 * 1024 * 1024).toLong()
        Prefs.saveExpiry(this, status.expires, usedB, totalB)
    }
    if (status.cabinetUrl.isNotBlank()) Prefs.saveCabinetUrl(this, status.cabinetUrl)
    renderExpiry()
    renderCabinetButtons()
}
