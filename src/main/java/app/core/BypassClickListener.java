/*
 * One click listener class for two buttons: kind 0 forwards the click to
 * AppsBypassActivity.onBackClick, and any other kind to onSaveClick, each with the activity and
 * the clicked view.
 */
package app.core;

import android.view.View;

import com.raldarex.vpn.AppsBypassActivity;

public final class BypassClickListener implements View.OnClickListener {

    public final int kind;
    public final AppsBypassActivity activity;

    public BypassClickListener(AppsBypassActivity appsBypassActivity, int i) {
        this.kind = i;
        this.activity = appsBypassActivity;
    }

    @Override
    public final void onClick(View view) {
        // Any value other than 0, not only 1, takes the save path.
        switch (this.kind) {
            case 0:
                AppsBypassActivity.onBackClick(this.activity, view);
                break;
            default:
                AppsBypassActivity.onSaveClick(this.activity, view);
                break;
        }
    }
}
