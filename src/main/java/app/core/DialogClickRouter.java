/*
 * Routes a dialog button press by mode: mode 0 passes the dialog and the pressed button index to
 * MainActivity's actions-dialog handler, and any other mode expects target to be a ScanSession and
 * finishes its activity.
 */
package app.core;

import android.content.DialogInterface;

import com.raldarex.vpn.MainActivity;

import scanner.ScanSession;

public final class DialogClickRouter implements DialogInterface.OnClickListener {
    public final int mode;

    public final Object target;

    public DialogClickRouter(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
        case 0: MainActivity.onActionsDialogChoice((MainActivity) this.target, dialog, which); break;
        // which is not read on this path, so every button finishes that activity.
        default: ((ScanSession) this.target).activity.finish(); break;
        }
    }
}
