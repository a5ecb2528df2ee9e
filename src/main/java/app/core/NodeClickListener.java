package app.core;

import android.view.View;

import com.raldarex.vpn.MainActivity;
import com.raldarex.vpn.VlessNode;

public final class NodeClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public final boolean flag1;

    public final boolean flag2;

    public final VlessNode node;

    /**
     * Node and both flags are fixed when the row listener is built. A click reports those values,
     * not any later state of the row.
     */
    public NodeClickListener(MainActivity activity, VlessNode node, boolean flag1, boolean flag2) {
        this.activity = activity;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.node = node;
    }


    @Override
    public final void onClick(View view) {
        final VlessNode node = this.node;
        MainActivity.onServerRowClick(activity, flag1, flag2, node, view);
    }
}
