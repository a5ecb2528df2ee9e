package app.background

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.raldarex.vpn.Prefs
import app.core.UpdateManager
import app.tasks.MultiTaskRunnable
import D.e_2
import L.f_2
import L.g_2
import g.B_2
import g.m_2
import g.n_2
import g.q_2
import r.b_2
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Background task selected by [task]: settings apply, app locale sync, or update check.
 */
class BackgroundTask(@JvmField val context: Context, @JvmField val task: Int) : Runnable {
    override fun run() {
        when (task) {
            // Task 0 does no work itself. It queues task 1 on a new executor with no core threads,
            // so its single worker ends once the queue is empty.
            0 -> ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue()).execute(
                BackgroundTask(context, 1)
            )
            1 -> {
                val settingsCallback = Callback()
                val defaultSettings = Settings.instance
                Settings.applyTo(context, settingsCallback, defaultSettings, false)
            }
            2 -> {
                if (Build.VERSION.SDK_INT >= 33) {
                    val service = ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService")
                    // Runs only while the locale holder service is still disabled. Enabling it
                    // below makes later runs skip this block.
                    if (context.packageManager.getComponentEnabledSetting(service) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        val localeList: f_2 = if (Build.VERSION.SDK_INT >= 33) {
                            // the first live delegate with a context supplies the locale service
                            var localeService: Any? = null
                            val delegates = b_2<Any?>(q_2.l)
                            while (delegates.hasNext()) {
                                val delegate = (delegates.next() as WeakReference<*>).get() as q_2? ?: continue
                                val delegateContext = (delegate as B_2).p ?: continue
                                localeService = delegateContext.getSystemService("locale")
                                break
                            }
                            if (localeService != null) f_2(g_2(n_2.a(localeService))) else f_2.b
                        } else {
                            q_2.h_2 ?: f_2.b
                        }
                        // Stored locales are pushed to the system only when it reports none, so an
                        // existing system choice is left as is.
                        if (localeList.a.a.isEmpty()) {
                            val storedLocales = e_2.h(context)
                            val localeService = context.getSystemService("locale")
                            if (localeService != null) {
                                n_2.b(localeService, m_2.a(storedLocales))
                            }
                        }
                        context.packageManager.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
                    }
                }
                // Set on every task 2 run, including below API 33 and when the service was already
                // enabled.
                q_2.k = true
            }
            else -> {
                // Captured before the try so the finally clears the flag whether the check
                // succeeds, finds nothing or throws.
                val checkRunning = UpdateManager.checkRunning
                try { // get update information
                    val info = UpdateManager.fetchUpdateInfo(context)
                    // version code comparison
                    if (info != null) {
                        // Saved whenever an origin answered, even when no newer version is
                        // offered.
                        Prefs.saveLastUpdateCheck(context)
                        if (info.versionCode > UpdateManager.getVersionCode(context) && UpdateManager.shouldUpdate(context, info.otaRolloutPct, info.otaForceCode)) {
                            UpdateManager.mainHandler.post(MultiTaskRunnable(context, 6, info))
                            UpdateManager.downloadUpdate(context, info.url, true, info.mirrors, info.sha256)
                        }
                    }
                } catch (e: Exception) {
                } finally {
                    checkRunning.set(false)
                }
            }
        }
    }
}
