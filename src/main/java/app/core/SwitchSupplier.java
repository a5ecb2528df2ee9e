/*
 * One Function0 implementation for three lazy values: kind 0 returns the title font of an
 * AppsBypassActivity, kind 1 its body font, and any other kind runs initXray on the app class.
 */
package app.core;

import kotlin.jvm.functions.Function0;

import android.content.ContextWrapper;

import com.raldarex.vpn.RaldarexApp;
import com.raldarex.vpn.AppsBypassActivity;

public final class SwitchSupplier implements Function0 {
    public final int kind;

    /**
     * Must be an AppsBypassActivity for kinds 0 and 1 and the app class otherwise, or the cast in
     * invoke throws ClassCastException.
     */
    public final ContextWrapper wrapper;

    public SwitchSupplier(ContextWrapper contextWrapper, int i) {
        this.kind = i;
        this.wrapper = contextWrapper;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return AppsBypassActivity.fontTitleFor((AppsBypassActivity) this.wrapper);
            case 1:
                return AppsBypassActivity.fontBodyFor((AppsBypassActivity) this.wrapper);
            default:
                return RaldarexApp.initXray((RaldarexApp) this.wrapper);
        }
    }
}
