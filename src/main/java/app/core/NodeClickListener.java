/*
 * Click listener for one server row. It stores the node together with whether that row was current
 * and connected when the listener was built, and passes those flags and the view to
 * MainActivity.onServerRowClick. The flags are fixed at construction, so they describe the state
 * when the row was bound, not at click time.
 */
package app.core;

import android.view.View;

import com.raldarex.vpn.MainActivity;
import com.raldarex.vpn.VlessNode;

public final class NodeClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public final boolean isCurrent;

    public final boolean connected;

    public final VlessNode node;

    public NodeClickListener(MainActivity activity, VlessNode node, boolean isCurrent, boolean connected) {
        this.activity = activity;
        this.isCurrent = isCurrent;
        this.connected = connected;
        this.node = node;
    }


    @Override
    public final void onClick(View view) {
        final VlessNode node = this.node;
        MainActivity.onServerRowClick(activity, isCurrent, connected, node, view);
    }
}
