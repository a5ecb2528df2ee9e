// Stand-in for androidx.core.os.LocaleListCompat's private members (sEmptyLocaleList, mImpl), used only by
// BackgroundTask's library branch 2, not by the app itself.
package L;

import android.os.LocaleList;

public final class f_2 {
    public static final f_2 b = new f_2(new g_2(LocaleList.getEmptyLocaleList()));

    public final g_2 a;

    public f_2(g_2 impl) {
        this.a = impl;
    }
}
