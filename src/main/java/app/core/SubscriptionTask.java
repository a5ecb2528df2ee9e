package app.core;

import kotlin.jvm.functions.Function0;

import com.raldarex.vpn.MainActivity;
import com.raldarex.vpn.SubscriptionEntry;

public final class SubscriptionTask implements Function0 {
    public final int mode;

    public final SubscriptionEntry entry;

    public final MainActivity activity;

    /**
     * This constructor always sets mode 2, so invoke then forwards to forwardConfirmDelete249. Use
     * the three-argument constructor for any other action.
     */
    public SubscriptionTask(MainActivity activity, SubscriptionEntry entry) {
        this.mode = 2;
        this.entry = entry;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Mode 5 and any value outside 0 to 4 run subActionsAction245.
        switch (mode) {
        case 0: return MainActivity.subActionsAction241(activity, this.entry);
        case 1: return MainActivity.showSubActionsFirst(activity, this.entry);
        case 2: return MainActivity.forwardConfirmDelete249(activity, entry);
        case 3: return MainActivity.showSubActionsSecond(activity, this.entry);
        case 4: return MainActivity.subActionsAction244(activity, this.entry);
        default: return MainActivity.subActionsAction245(activity, this.entry);
        }
    }

    public SubscriptionTask(MainActivity activity, SubscriptionEntry entry, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.entry = entry;
    }
}
