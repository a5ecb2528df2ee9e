package app.core;

import android.view.View;

import com.raldarex.vpn.MainActivity;

/**
 * A single listener class for many views. id picks the MainActivity handler, so each button needs
 * only a number, not its own listener class.
 */
public final class ClickRouter implements View.OnClickListener {
    public final MainActivity activity;

    public final int id;

    public ClickRouter(MainActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Ids 0 to 25 each map to one handler. Any other id, negative ones included, goes to
        // handleNavigationClick. Renumbering a case moves every view built with that id to another
        // handler, so creators and cases must change together.
        switch (id) {
        case 0: MainActivity.onActionsClick(activity, view); break;
        case 1: MainActivity.actionsClick113(activity, view); break;
        case 2: MainActivity.onSetupButtonClick(activity, view); break;
        case 3: MainActivity.actionsClick117(activity, view); break;
        case 4: MainActivity.actionsClick118(activity, view); break;
        case 5: MainActivity.onActionButtonClick(activity, view); break;
        case 6: MainActivity.actionsClick124(activity, view); break;
        case 7: MainActivity.actionsClick125(activity, view); break;
        case 8: MainActivity.actionsClick128(activity, view); break;
        case 9: MainActivity.actionsClick131(activity, view); break;
        case 10: MainActivity.actionsClick134(activity, view); break;
        case 11: MainActivity.forwardActionClick87(activity, view); break;
        case 12: MainActivity.actionsClick138(activity, view); break;
        case 13: MainActivity.actionsClick90(activity, view); break;
        case 14: MainActivity.actionsClick91(activity, view); break;
        case 15: MainActivity.actionsClick94(activity, view); break;
        case 16: MainActivity.onMenuClick(activity, view); break;
        case 17: MainActivity.onActionsTap(activity, view); break;
        case 18: MainActivity.actionsClick103(activity, view); break;
        case 19: MainActivity.onDialogClick(activity, view); break;
        case 20: MainActivity.forwardActionClick110(activity, view); break;
        case 21: MainActivity.settingsClick78(activity, view); break;
        case 22: MainActivity.onStatusClick(activity, view); break;
        case 23: MainActivity.navigationClick13(activity, view); break;
        case 24: MainActivity.navigationClick16(activity, view); break;
        case 25: MainActivity.forwardNavigationClick17(activity, view); break;
        default: MainActivity.handleNavigationClick(activity, view); break;
        }
    }
}
