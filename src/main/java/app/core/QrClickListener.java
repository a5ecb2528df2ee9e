/*
 * One click listener class for two views: kind 0 forwards to QrImportActivity.onPrimaryClick, and
 * any other kind to onSecondaryClick, each with the activity and the clicked view.
 */
package app.core;

import android.view.View;

import com.raldarex.vpn.QrImportActivity;

public final class QrClickListener implements View.OnClickListener {

    public final int kind;

    public final QrImportActivity activity;

    public QrClickListener(QrImportActivity qrImportActivity, int i) {
        this.kind = i;
        this.activity = qrImportActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                QrImportActivity.onPrimaryClick(this.activity, view);
                break;
            default:
                QrImportActivity.onSecondaryClick(this.activity, view);
                break;
        }
    }
}
