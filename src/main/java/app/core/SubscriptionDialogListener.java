/*
 * Dialog button listener for renaming a subscription. It stores the entry and the EditText the
 * user types into, and on any button press hands them to MainActivity.renameSubscription with the
 * dialog and the pressed button index, since it does not check which button was pressed.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.EditText;

import com.raldarex.vpn.MainActivity;
import com.raldarex.vpn.SubscriptionEntry;

public final class SubscriptionDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public final SubscriptionEntry entry;

    public final EditText input;

    public SubscriptionDialogListener(MainActivity activity, SubscriptionEntry entry, EditText input) {
        this.activity = activity;
        this.entry = entry;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The EditText itself is passed rather than its text, so the handler reads the text as it
        // is at click time.
        final EditText input = this.input;
        MainActivity.renameSubscription(activity, entry, input, dialog, which);
    }
}
