// Stand-in for androidx.core.os.LocaleListCompat's private members (sEmptyLocaleList, mImpl), used only by
// BackgroundTask's library branch 2, not by the app itself.
package locale;

import android.os.LocaleList;

public final class CompatLocaleList {
    public static final CompatLocaleList EMPTY = new CompatLocaleList(new PlatformLocaleList(LocaleList.getEmptyLocaleList()));

    public final PlatformLocaleList impl;

    public CompatLocaleList(PlatformLocaleList impl) {
        this.impl = impl;
    }
}
