// Stand-in for androidx.appcompat.app.AppLocalesStorageHelper.readLocales (package-private), used only by
// BackgroundTask's library branch 2, not by the app itself. No locale record is kept here, so it reads as empty.
package D;

import android.content.Context;

public final class e_2 {
    private e_2() {
    }

    public static String h(Context context) {
        return "";
    }
}
