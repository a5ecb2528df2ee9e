/*
 * Prepares for connecting. For an http(s) URL it downloads the nodes off the main thread, stores
 * links and the node set in Prefs, drops stale pings and refreshes the UI. Any other URL goes
 * straight to the existing Prefs nodes. It then checks renewal, picks a node and updates the busy
 * status, and clears prepareInFlight on every exit.
 */
package app.core

import com.raldarex.vpn.MainActivity
import com.raldarex.vpn.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the subscription from an http(s) URL, applies it to Prefs and picks the active node
 * (the fastest one when several are available and preferred).
 * All state/UI interaction goes through the receiving [MainActivity].
 */
internal suspend fun MainActivity.refreshSubscription(subUrl: String) {
    try {
        if (subUrl.startsWith("http://") || subUrl.startsWith("https://")) {
            val loaded = withContext(Dispatchers.IO) { SubscriptionLoader.load(this@refreshSubscription, subUrl) }
            val list = loaded.nodes
            // An empty list throws before upsertAndActivate runs, so the stored nodes stay as they
            // were and the general catch reports the message.
            if (list.isEmpty()) throw IllegalArgumentException("В подписке нет серверов")
            if (loaded.mirrors.isNotEmpty()) Prefs.saveSubMirrors(this, loaded.mirrors)
            if (loaded.supportUrl.isNotBlank()) Prefs.saveSupportUrl(this, loaded.supportUrl)
            if (loaded.cabinetUrl.isNotBlank()) Prefs.saveCabinetUrl(this, loaded.cabinetUrl)
            val selected = preferStableNode(list, Prefs.raw(this))
            Prefs.upsertAndActivate(
                this, subUrl, list, selected, loaded.expireAt, loaded.usedBytes, loaded.totalBytes
            )
            // Pings keyed by raw configs that are no longer listed are removed; with nodes A and B
            // now listed, a cached ping for C is dropped.
            val keep = list.map { it.raw }.toSet()
            pingMs.keys.filter { it !in keep }.forEach { pingMs.remove(it) }
            binding.editText.setText(subUrl)
            refreshAllUi()
            refreshAccount()
        }
        if (needsRenewal()) {
            setBusy(false, "Нужно продление")
            offerRenewal()
            return
        }
        val active = Prefs.nodes(this)
        if (active.isEmpty()) {
            setBusy(false, "Нет серверов"); return
        }
        // A single node, or fastest mode turned off, takes the else branch, which uses the first
        // stored node.
        if (active.size != 1 && Prefs.preferFastest(this)) {
            // Несколько серверов — авто-выбор самого быстрого.
            setBusy(true, "Ищу быстрый сервер…")
            val fastest = findFastestNode(active)
            if (fastest != null) {
                lastFastestPickAt = android.os.SystemClock.elapsedRealtime()
                switchToNode(fastest.first, reconnectIfOn = false, toast = false)
                setBusy(false, "Готово · ${fastest.first.name} · ${fastest.second} мс — нажмите Вкл")
                renderServerList()
                updateHomeChips()
                maybeAutoConnectAfterPrepare()
            } else {
                setBusy(false, "Серверы не ответили — нажмите Вкл")
            }
        } else {
            val one = active.first()
            // The node is activated only when sameServer says it differs from the stored raw
            // config.
            if (!sameServer(one.raw, Prefs.raw(this))) {
                activateNode(one)
                refreshAllUi()
            }
            setBusy(false, "Готово · ${one.name} — нажмите Вкл")
            maybeAutoConnectAfterPrepare()
        }
    } catch (e: VpnApiException) {
        // Catching this before the general Exception saves the device cap and count in Prefs and
        // sets the status before offerDeviceLimit runs.
        Prefs.saveDeviceLimitBlocked(this, true, e.message.orEmpty(), e.deviceCap, e.devicesUsed)
        setBusy(false, "Лимит устройств")
        offerDeviceLimit(e)
    } catch (e: Exception) {
        setBusy(false, "Подготовка: ошибка")
        // With a cached config and no device block, the status invites connecting from the cache
        // and the message is cut to 120 characters.
        if (Prefs.json(this).isNotBlank() && !Prefs.deviceLimitBlocked(this)) {
            binding.textTenth.text = "Кэш · нажмите Вкл"
            toast(e.message?.take(120) ?: "Не удалось обновить подписку")
        } else {
            toast(e.message?.take(160) ?: "Ошибка подготовки")
        }
    } finally {
        prepareInFlight = false
    }
}
