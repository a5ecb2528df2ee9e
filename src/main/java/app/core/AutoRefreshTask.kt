/*
 * Re-imports the saved subscription every 90 seconds while the activity is alive, the VPN is
 * running and auto refresh is enabled.
 */
package app.core

import com.raldarex.vpn.MainActivity
import com.raldarex.vpn.Prefs

class AutoRefreshTask(val activity: MainActivity) : Runnable {
    override fun run() {
        with(activity) {
            if (isFinishing) return
            if (!XrayManager.isRunning()) return
            if (!Prefs.autoRefresh(this)) return
            val saved = Prefs.sub(this)
            if (saved.startsWith("http")) {
                importSubscription(saved, false, true)
            }
            // This line is reached only when every check above passes, so any failed check ends
            // the 90_000 ms repeat chain.
            clock.postDelayed(this@AutoRefreshTask, 90_000L)
        }
    }
}
