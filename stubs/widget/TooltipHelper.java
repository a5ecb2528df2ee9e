// Stand-in for androidx.appcompat.widget.TooltipCompatHandler (package-private, private members), used only by
// AppUtils's library copies, not by the app itself.
package widget;

import android.view.View;

public final class TooltipHelper {
    public static TooltipHelper pendingHandler;
    public static TooltipHelper activeHandler;

    public final View anchor;
    public final CharSequence text;

    public TooltipHelper(View anchor, CharSequence text) {
        this.anchor = anchor;
        this.text = text;
    }

    public static void setPendingHandler(TooltipHelper handler) {
        pendingHandler = handler;
    }

    public void hide() {
        if (activeHandler == this) {
            activeHandler = null;
        }
    }
}
