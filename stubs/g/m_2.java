// Stand-in for androidx.appcompat.app.AppCompatDelegate.Api24Impl (package-private), used only by
// BackgroundTask's library branch 2, not by the app itself.
package g;

import android.os.LocaleList;

public final class m_2 {
    private m_2() {
    }

    public static LocaleList a(String languageTags) {
        return LocaleList.forLanguageTags(languageTags);
    }
}
