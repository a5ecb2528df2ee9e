/*
 * Runs one of several startup jobs, chosen by the integer in task, when invoked as a Runnable.
 * Code 0 hands code 1 to a fresh executor so that the profile write leaves the calling thread.
 * Code 2 copies stored app locales into the platform's per-app locale setting once, then enables a
 * marker component so later runs skip that work. Any other code checks for an update and, if a
 * newer build passes the rollout gate, posts a MultiTaskRunnable with code 6 and starts a
 * download. The update path resets UpdateManager.checkRunning in its finally block.
 */
package app.background

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.profileinstaller.ProfileInstaller
import com.raldarex.vpn.Prefs
import app.core.UpdateManager
import app.tasks.MultiTaskRunnable
import appcompat.Api24Impl
import appcompat.Api33Impl
import appcompat.AppLocalesStorage
import appcompat.DelegateImpl
import appcompat.DelegateStatics
import collection.ArraySetIterator
import locale.CompatLocaleList
import locale.PlatformLocaleList
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Background task selected by [task]: profile install, app locale sync, or update check.
 */
class BackgroundTask(@JvmField val context: Context, @JvmField val task: Int) : Runnable {
    override fun run() {
        when (task) {
            // Core size 0 and a maximum of 1 with an unbounded queue give a single worker thread,
            // and a zero keep-alive lets that thread end once the queue is drained.
            0 -> ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue()).execute(
                BackgroundTask(context, 1)
            )
            1 -> {
                ProfileInstaller.writeProfile(context, DirectExecutor(), EmptyDiagnostics)
            }
            2 -> {
                if (Build.VERSION.SDK_INT >= 33) {
                    val service = ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService")
                    // The component's enabled state marks that the one-time sync has already
                    // happened, because the component is enabled at the end of this block.
                    if (context.packageManager.getComponentEnabledSetting(service) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        val localeList: CompatLocaleList = if (Build.VERSION.SDK_INT >= 33) {
                            // the first live delegate with a context supplies the locale service
                            var localeService: Any? = null
                            val delegates = ArraySetIterator<Any?>(DelegateStatics.activityDelegates)
                            while (delegates.hasNext()) {
                                // Entries are weak references, so cleared ones and delegates
                                // without a context are skipped.
                                val delegate = (delegates.next() as WeakReference<*>).get() as DelegateStatics? ?: continue
                                val delegateContext = (delegate as DelegateImpl).context ?: continue
                                localeService = delegateContext.getSystemService("locale")
                                break
                            }
                            if (localeService != null) CompatLocaleList(PlatformLocaleList(Api33Impl.getApplicationLocales(localeService))) else CompatLocaleList.EMPTY
                        } else {
                            DelegateStatics.requestedAppLocales ?: CompatLocaleList.EMPTY
                        }
                        // Stored tags are pushed only when the platform holds no app locales, so a
                        // locale already set on the system is not overwritten.
                        if (localeList.impl.list.isEmpty()) {
                            val storedLocales = AppLocalesStorage.readLocales(context)
                            val localeService = context.getSystemService("locale")
                            if (localeService != null) {
                                Api33Impl.setApplicationLocales(localeService, Api24Impl.forLanguageTags(storedLocales))
                            }
                        }
                        context.packageManager.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
                    }
                }
                // Set whether or not the sync ran, including on API levels below 33 and when the
                // component was already enabled.
                DelegateStatics.frameworkSyncChecked = true
            }
            else -> {
                val checkRunning = UpdateManager.checkRunning
                try { // get update information
                    val info = UpdateManager.fetchUpdateInfo(context)
                    // version code comparison
                    if (info != null) {
                        // The timestamp is saved only when info was fetched, so a null result
                        // leaves the last check time unchanged.
                        Prefs.saveLastUpdateCheck(context)
                        // For example, a remote versionCode of 120 against an installed 118 passes
                        // the first test, and shouldUpdate then applies the rollout percentage and
                        // force code.
                        if (info.versionCode > UpdateManager.getVersionCode(context) && UpdateManager.shouldUpdate(context, info.otaRolloutPct, info.otaForceCode)) {
                            UpdateManager.mainHandler.post(MultiTaskRunnable(context, 6, info))
                            UpdateManager.downloadUpdate(context, info.url, true, info.mirrors, info.sha256)
                        }
                    }
                } catch (e: Exception) {
                } finally {
                    // Runs after success, a null result or a swallowed exception, so a later check
                    // can start.
                    checkRunning.set(false)
                }
            }
        }
    }
}
