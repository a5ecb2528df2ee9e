/*
 * Repeating update check that reposts itself on activity.clock every 900000 ms while the activity
 * is not finishing and the auto-update preference is on.
 */
package app.core;

import com.raldarex.vpn.MainActivity;
import com.raldarex.vpn.Prefs;

public final class AutoUpdateRunnable implements Runnable {

    public final MainActivity activity;

    public AutoUpdateRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // If either condition fails, the chain stops and is not posted again.
        if (!activity.isFinishing() && Prefs.INSTANCE.autoUpdate(activity)) {
            UpdateManager.checkForUpdates(activity, false);
            // check again in 15 minutes
            activity.clock.postDelayed(this, 900000L);
        }
    }
}
