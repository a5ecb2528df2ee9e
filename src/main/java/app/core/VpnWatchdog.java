/*
 * Self-rescheduling tick for the VPN service. Each run reads the service's stopping, recovering,
 * starting and tun state and reacts to a dead core. Otherwise it refreshes the foreground notice
 * and the status broadcast, then posts itself again on service.clock.
 */
package app.core;

import android.content.Intent;

import com.raldarex.vpn.RaldarexVpnService;
import com.raldarex.vpn.Prefs;

// Checks the tunnel every 2 seconds and refreshes the status notification.
public final class VpnWatchdog implements Runnable {
    public final RaldarexVpnService service;

    public VpnWatchdog(RaldarexVpnService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        RaldarexVpnService service = this.service;
        // The loop ends by not reposting: while the service is stopping or recovering, or has no
        // tunnel, this run does nothing and no further run is queued.
        if (!service.stopping && !service.recovering && service.tun != null) {
            if (!service.starting) {
                // The core check is skipped while starting, so a core that is still coming up does
                // not trigger recovery. A dead core leads to recovery when Prefs reports the
                // connection as wanted, and otherwise to an error broadcast and a stop. In either
                // case no further tick is posted.
                if (!XrayManager.isRunning()) {
                    if (Prefs.INSTANCE.wanted(service)) {
                        service.beginRecover("Соединение оборвалось");
                    } else {
                        service.broadcastError("Соединение оборвалось");
                        service.stopVpn();
                    }
                    return;
                }
            }
            service.startForeground(1, service.notice(service.statusTitle(), service.statusTraffic()));
            // setPackage limits the STATE broadcast to this app's own package.
            service.sendBroadcast(new Intent("com.raldarex.vpn.STATE").setPackage(service.getPackageName()).putExtra("detail", service.statusTraffic()));
            service.clock.postDelayed(this, 2000);
        }
    }
}
