// Stand-in for androidx.appcompat.app.AppLocalesStorageHelper.readLocales (package-private), used only by
// BackgroundTask's library branch 2, not by the app itself. No locale record is kept here, so it reads as empty.
package appcompat;

import android.content.Context;

public final class AppLocalesStorage {
    private AppLocalesStorage() {
    }

    public static String readLocales(Context context) {
        return "";
    }
}
