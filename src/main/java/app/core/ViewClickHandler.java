/*
 * Stateless click listener that passes the clicked view to MainActivity.onCopyTextClick; a single
 * instance can serve any number of views.
 */
package app.core;

import android.view.View;

import com.raldarex.vpn.MainActivity;

public final class ViewClickHandler implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        MainActivity.onCopyTextClick(view);
    }
}
