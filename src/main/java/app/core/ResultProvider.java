package app.core;

import kotlin.jvm.functions.Function0;

import com.raldarex.vpn.MainActivity;

/**
 * Modes 0 and 1 pick their own forwarders. Any other mode runs runNeutralAction. source is passed
 * through as is.
 */
public final class ResultProvider implements Function0 {
    public final int mode;

    public final Function0 source;

    public ResultProvider(Function0 source, int mode) {
        this.mode = mode;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
        case 0: return MainActivity.runPositiveAction(source);
        case 1: return MainActivity.runNegativeAction(source);
        default: return MainActivity.runNeutralAction(source);
        }
    }
}
