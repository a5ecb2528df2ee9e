/*
 * Runs an update check for the VPN service every 15 minutes by posting itself again on the
 * service's clock handler; once stopping is set it returns without posting again, which ends the
 * cycle.
 */
package app.core;

import com.raldarex.vpn.RaldarexVpnService;

public final class PeriodicUpdateCheck implements Runnable {
    public final RaldarexVpnService service;

    public PeriodicUpdateCheck(RaldarexVpnService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        final RaldarexVpnService svc = service;
        if (svc.stopping) return;
        UpdateManager.checkForUpdates(svc, false);
        // 900000 ms is 15 minutes, posted after the check, so each interval counts from the moment
        // checkForUpdates returns.
        svc.clock.postDelayed(this, 900_000L);
    }
}
