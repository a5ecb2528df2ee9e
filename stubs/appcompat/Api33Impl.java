// Stand-in for androidx.appcompat.app.AppCompatDelegate.Api33Impl (package-private), used only by
// BackgroundTask's library branch 2, not by the app itself.
package appcompat;

import android.app.LocaleManager;
import android.os.LocaleList;

public final class Api33Impl {
    private Api33Impl() {
    }

    public static LocaleList getApplicationLocales(Object localeManager) {
        return ((LocaleManager) localeManager).getApplicationLocales();
    }

    public static void setApplicationLocales(Object localeManager, LocaleList locales) {
        ((LocaleManager) localeManager).setApplicationLocales(locales);
    }
}
