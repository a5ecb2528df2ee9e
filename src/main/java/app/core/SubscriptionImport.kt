/*
 * Resolves the subscription on the IO dispatcher and saves its mirrors, support and cabinet links.
 * It then picks a node with preferStableNode and stores the whole list through
 * Prefs.upsertAndActivate. Stale ping results are pruned and the UI is refreshed. When silent is
 * set, visible feedback is skipped and only the busy flag is cleared. Device-limit errors are
 * saved and offered even when silent, while other failures are reported only when not silent.
 */
package app.core

import android.view.View
import com.raldarex.vpn.MainActivity
import com.raldarex.vpn.Prefs
import com.raldarex.vpn.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.subscriptionImport(
    rawInput: String,
    sourceName: String,
    sourceJson: String,
    silent: Boolean,
    repair: Boolean,
    silentAutoConnect: Boolean,
    emergency: Boolean
) {
    try {
        // The bundle comes from emergency and sourceName only; rawInput is used only to match the
        // previously active node.
        val bundle = withContext(Dispatchers.IO) { subResolve(emergency, sourceName) }
        val list = bundle.nodes
        // An empty list throws IllegalArgumentException, which the generic catch below reports as
        // a load failure.
        require(list.isNotEmpty()) { "В подписке нет серверов" }
        // Empty mirror lists and blank links leave the previously saved values in place.
        if (bundle.mirrors.isNotEmpty()) Prefs.saveSubMirrors(this, bundle.mirrors)
        if (!bundle.supportUrl.isNullOrBlank()) Prefs.saveSupportUrl(this, bundle.supportUrl)
        if (!bundle.cabinetUrl.isNullOrBlank()) Prefs.saveCabinetUrl(this, bundle.cabinetUrl)
        renderCabinetButtons()
        // True only if some node matches rawInput by server or endpoint; a blank rawInput always
        // gives false.
        val previousStillPresent = rawInput.isNotBlank() && list.any { sameServer(it.raw, rawInput) || sameEndpoint(it.raw, rawInput) }
        val selected = preferStableNode(list, rawInput)
        Prefs.upsertAndActivate(
            this,
            sourceName,
            list,
            selected,
            bundle.expireAt,
            bundle.usedBytes,
            bundle.totalBytes
        )
        // Drop ping results of nodes that are no longer in the subscription.
        val fresh = list.map { it.raw }.toSet()
        // The keys are first copied into a filtered list, so the map is not changed while its key
        // set is being iterated.
        pingMs.keys.filter { it !in fresh }.forEach(pingMs::remove)
        // This is computed after the upsert and compares the new stored values with the sourceJson
        // and rawInput passed in.
        val changed = Prefs.json(this) != sourceJson || Prefs.raw(this) != rawInput
        if (!silent) {
            binding.editText.setText(sourceName)
            binding.cardFirst.visibility = View.GONE
        }
        refreshAllUi()
        if (!silent) {
            setBusy(false, "Готово · ${serverWord(list.size)}")
            if (!repair) {
                // For example, a non-blank rawInput that matches no new node adds the "removed"
                // suffix to the toast.
                val fallbackReplaced = if (rawInput.isNotBlank() && !previousStillPresent) " · прежний сервер убран из подписки" else ""
                toast("Сохранено: ${selected.name} · ${serverWord(list.size)}$fallbackReplaced")
            }
            if (repair || silentAutoConnect) showPage(R.id.pageConnect)
        } else {
            busy = false
            updateActionEnabled()
        }
        refreshAccount()
        // The renewal check comes first, so a subscription that needs renewal is offered renewal
        // instead of connecting.
        if (silentAutoConnect && needsRenewal()) {
            offerRenewal()
        } else if (silentAutoConnect) {
            startVpnChecked()
        } else if (silent && emergency && changed) {
            // Reconnect so the running VPN uses the updated nodes.
            stopVpn()
            // The 250 ms delay runs the restart after stopVpn, on the root view's message queue.
            binding.constraintRoot.postDelayed({ startVpnChecked() }, 250)
        }
    } catch (e: VpnApiException) {
        val msg = e.message.orEmpty()
        // The block is persisted with the device cap and used count and shown even when silent.
        Prefs.saveDeviceLimitBlocked(this, true, msg, e.deviceCap, e.devicesUsed)
        setBusy(false, "Лимит устройств")
        offerDeviceLimit(e)
    } catch (e: Exception) {
        if (!silent) {
            setBusy(false, "Не удалось загрузить")
            toast(e.message?.take(180) ?: "Ошибка подписки")
            // After a failed repair, it still connects with the saved config when no renewal or
            // device-limit block applies.
            if (repair && Prefs.json(this).isNotBlank() && !needsRenewal() && !Prefs.deviceLimitBlocked(this)) startVpnChecked()
        } else {
            busy = false
            updateActionEnabled()
        }
    }
}
