/*
 * Sends a view click to a static MainActivity handler picked by the id given at construction, with
 * the activity and the clicked view as the only arguments. One listener class covers every button
 * kind, so each view's creator only has to choose the right id.
 */
package app.core;

import android.view.View;

import com.raldarex.vpn.MainActivity;

public final class ClickRouter implements View.OnClickListener {
    public final MainActivity activity;

    /**
     * A routing code, not an Android view id. Example: new ClickRouter(activity, 5) sends clicks
     * to onPowerButtonClick, while ids 26 or -1 send them to onServerCardClick, which gets only
     * the activity and the view and must work out which card was tapped from the view.
     */
    public final int id;

    public ClickRouter(MainActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Ids 0 to 25 each map to one handler. Any other id, negative ones included, goes to
        // onServerCardClick. Renumbering a case moves every view built with that id to another
        // handler, so creators and cases must change together.
        switch (id) {
        case 0: MainActivity.onActionsClick(activity, view); break;
        case 1: MainActivity.onImportClick(activity, view); break;
        case 2: MainActivity.onRefreshSubscriptionClick(activity, view); break;
        case 3: MainActivity.onQrScanClick(activity, view); break;
        case 4: MainActivity.onFilePickClick(activity, view); break;
        case 5: MainActivity.onPowerButtonClick(activity, view); break;
        case 6: MainActivity.onPingAllClick(activity, view); break;
        case 7: MainActivity.onFastestServerClick(activity, view); break;
        case 8: MainActivity.onCabinetClick(activity, view); break;
        case 9: MainActivity.onSupportClick(activity, view); break;
        case 10: MainActivity.onUpdateCheckClick(activity, view); break;
        case 11: MainActivity.onPasteClick(activity, view); break;
        case 12: MainActivity.onBypassAppsClick(activity, view); break;
        case 13: MainActivity.onAddSubscriptionClick(activity, view); break;
        case 14: MainActivity.onAccountRefreshClick(activity, view); break;
        case 15: MainActivity.onRenewClick(activity, view); break;
        case 16: MainActivity.onChooseSubscriptionClick(activity, view); break;
        case 17: MainActivity.onPowerRingClick(activity, view); break;
        case 18: MainActivity.onSubscriptionActionsClick(activity, view); break;
        case 19: MainActivity.onDeviceLimitClick(activity, view); break;
        case 20: MainActivity.onRetryUpdateClick(activity, view); break;
        case 21: MainActivity.onDeleteAllSubscriptionsClick(activity, view); break;
        case 22: MainActivity.onStatusClick(activity, view); break;
        case 23: MainActivity.onHomePageClick(activity, view); break;
        case 24: MainActivity.onServersPageClick(activity, view); break;
        case 25: MainActivity.onSettingsPageClick(activity, view); break;
        default: MainActivity.onServerCardClick(activity, view); break;
        }
    }
}
