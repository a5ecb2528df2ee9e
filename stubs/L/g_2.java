// Stand-in for androidx.core.os.LocaleListPlatformWrapper (package-private), used only by BackgroundTask's
// library branch 2, not by the app itself.
package L;

import android.os.LocaleList;

public final class g_2 {
    public final LocaleList a;

    public g_2(LocaleList list) {
        this.a = list;
    }
}
