// Stand-in for androidx.appcompat.app.AppCompatDelegate.Api33Impl (package-private), used only by
// BackgroundTask's library branch 2, not by the app itself.
package g;

import android.app.LocaleManager;
import android.os.LocaleList;

public final class n_2 {
    private n_2() {
    }

    public static LocaleList a(Object localeManager) {
        return ((LocaleManager) localeManager).getApplicationLocales();
    }

    public static void b(Object localeManager, LocaleList locales) {
        ((LocaleManager) localeManager).setApplicationLocales(locales);
    }
}
