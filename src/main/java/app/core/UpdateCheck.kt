/*
 * Fetches update info on the IO dispatcher and records when the check happened. It compares the
 * remote versionCode with the installed one and asks UpdateManager.shouldUpdate whether this
 * device is inside the rollout. An update that is both newer and in rollout is offered in a
 * dialog, or downloaded directly when the check is automatic and auto update is on. Other outcomes
 * show explanations only for manual checks. Errors are also surfaced only when manual is true.
 */
package app.core

import com.raldarex.vpn.MainActivity
import com.raldarex.vpn.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.updateCheck(manual: Boolean) {
    try {
        // Fetch the update info off the main thread.
        val info = withContext(Dispatchers.IO) { serverFetch() }
            ?: throw IllegalStateException("Не удалось связаться с сервером обновлений")
        val canaryPct = info.otaRolloutPct
        // This is recorded only after a successful fetch, before any version comparison.
        Prefs.saveLastUpdateCheck(this)
        val remoteCode = info.versionCode
        val currentCode = UpdateManager.getVersionCode(this)
        val remoteVersion = info.versionName
        val apkUrl = info.url
        // For example, remote 42 against installed 41 gives true, while equal or lower codes give
        // false.
        val newerExists = remoteCode > currentCode
        val inRollout = UpdateManager.shouldUpdate(this, canaryPct, info.otaForceCode)
        setUpdateBadge(newerExists && inRollout)
        // The branches are checked in order, so the third one also covers a manual check where the
        // remote code is lower than the installed one.
        when {
            newerExists && inRollout -> {
                if (manual || !Prefs.autoUpdate(this)) {
                    showAlert(
                        "Обновление $remoteVersion",
                        "Сейчас: ${versionName()} ($currentCode)\n" +
                                "Доступно: $remoteVersion ($remoteCode)\n\n" +
                                "Скачать и установить?",
                        "Скачать" to { UpdateManager.downloadUpdate(this, apkUrl, true, info.mirrors, info.sha256) },
                        "Позже" to null
                    )
                } else {
                    toast("Скачиваю обновление $remoteVersion…")
                    UpdateManager.downloadUpdate(this, apkUrl, true, info.mirrors, info.sha256)
                }
                // The status text is set on both the dialog path and the direct download path.
                binding.textTenth.text = "Доступно $remoteVersion"
            }

            // This branch is reached only when a newer build exists but this device is outside the
            // rollout.
            newerExists && manual -> {
                showAlert(
                    "Обновление",
                    "Версия $remoteVersion ($remoteCode) уже на сервере, " +
                            "но ваше устройство ещё вне канарейки ($canaryPct%). " +
                            "Подождите расширения % или ota_force_code с панели.",
                    "OK" to null
                )
                binding.textTenth.text = "Канарейка $canaryPct%"
            }

            manual -> {
                showAlert(
                    "Обновление",
                    "Уже установлена актуальная версия ${versionName()} ($currentCode).\n\n" +
                            "На сервере: $remoteVersion ($remoteCode)."
                )
                binding.textTenth.text = "Актуальная версия"
            }

            else -> {
                // Automatic checks with no applicable update only reset the status text, and only
                // while Xray is running.
                if (XrayManager.isRunning()) binding.textTenth.text = "Подключено"
            }
        }
    } catch (e: Exception) {
        if (manual) {
            val msg = e.message?.take(160) ?: "Не удалось проверить обновление"
            toast(msg)
            // A message containing "Binary XML" in any letter case gets the dialog-unavailable
            // label instead of the generic one.
            val tenth = if (msg.contains("Binary XML", ignoreCase = true)) "Обновление: диалог недоступен"
            else "Обновление: ошибка проверки"
            binding.textTenth.text = tenth
        }
    }
}
