/*
 * Routes a compound button's checked change to one of ten MainActivity toggle handlers chosen by
 * mode, passing the button and its new state on. Modes 0 to 9 cast target to MainActivity, so a
 * router built with one of those modes must hold the activity; any other mode only requires target
 * to be a Chip.
 */
package app.core;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.raldarex.vpn.MainActivity;
import com.google.android.material.chip.Chip;

public final class CheckedChangeRouter implements CompoundButton.OnCheckedChangeListener {
    /**
     * Fixed per instance; it decides both the handler and what type target has to be.
     */
    public final int mode;

    /**
     * Typed as KeyEvent.Callback because Activity and View both implement it, so one field can
     * hold either the activity or a Chip.
     */
    public final KeyEvent.Callback target;

    public CheckedChangeRouter(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (mode) {
        // A target that is not a MainActivity fails here with ClassCastException, for example a
        // router built with mode 0 and a Chip target.
        case 0: MainActivity.onAutoConnectToggled((MainActivity) target, button, isChecked); break;
        case 1: MainActivity.onAutoFailoverToggled((MainActivity) target, button, isChecked); break;
        case 2: MainActivity.onAutoRefreshToggled((MainActivity) target, button, isChecked); break;
        case 3: MainActivity.onAutoUpdateToggled((MainActivity) target, button, isChecked); break;
        case 4: MainActivity.onBypassRuToggled((MainActivity) target, button, isChecked); break;
        case 5: MainActivity.onTlsFragmentToggled((MainActivity) target, button, isChecked); break;
        case 6: MainActivity.onCompactHomeToggled((MainActivity) target, button, isChecked); break;
        case 7: MainActivity.onConfirmDisconnectToggled((MainActivity) target, button, isChecked); break;
        case 8: MainActivity.onPreferFastestToggled((MainActivity) target, button, isChecked); break;
        case 9: MainActivity.onShowTrafficHomeToggled((MainActivity) target, button, isChecked); break;
        // Chip path: the chip's group and its own listener are private to the Material library,
        // which tells them of the change itself; here the target is only checked to be a Chip.
        default:
            // A target that is not a Chip throws ClassCastException here.
            final Chip chip = (Chip) target;
            break;
        }
    }
}
