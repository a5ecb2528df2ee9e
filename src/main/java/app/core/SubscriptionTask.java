package app.core;

import kotlin.jvm.functions.Function0;

import com.raldarex.vpn.MainActivity;
import com.raldarex.vpn.SubscriptionEntry;

public final class SubscriptionTask implements Function0 {
    public final int mode;

    public final SubscriptionEntry entry;

    public final MainActivity activity;

    /**
     * This constructor always sets mode 2, so invoke then forwards to deleteSubscription. Use
     * the three-argument constructor for any other action.
     */
    public SubscriptionTask(MainActivity activity, SubscriptionEntry entry) {
        this.mode = 2;
        this.entry = entry;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Mode 5 and any value outside 0 to 4 run confirmDeleteSubscription.
        switch (mode) {
        case 0: return MainActivity.activateSubscription(activity, this.entry);
        case 1: return MainActivity.showSubscriptionActions(activity, this.entry);
        case 2: return MainActivity.deleteSubscription(activity, entry);
        case 3: return MainActivity.showRenameDialog(activity, this.entry);
        case 4: return MainActivity.activateAndRefreshSubscription(activity, this.entry);
        default: return MainActivity.confirmDeleteSubscription(activity, this.entry);
        }
    }

    public SubscriptionTask(MainActivity activity, SubscriptionEntry entry, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.entry = entry;
    }
}
