// Stand-in for androidx.core.os.LocaleListPlatformWrapper (package-private), used only by BackgroundTask's
// library branch 2, not by the app itself.
package locale;

import android.os.LocaleList;

public final class PlatformLocaleList {
    public final LocaleList list;

    public PlatformLocaleList(LocaleList list) {
        this.list = list;
    }
}
