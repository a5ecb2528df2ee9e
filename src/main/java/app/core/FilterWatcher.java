/*
 * Re-renders the activity's filtered list after every edit of the watched text; the before-change
 * and on-change callbacks are empty, so filtering runs once per edit, after the text is final.
 */
package app.core;

import android.text.Editable;
import android.text.TextWatcher;

import com.raldarex.vpn.AppsBypassActivity;

public final class FilterWatcher implements TextWatcher {

    public final AppsBypassActivity activity;

    public FilterWatcher(AppsBypassActivity appsBypassActivity) {
        this.activity = appsBypassActivity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        this.activity.renderFiltered();
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
