// Stand-in for androidx.appcompat.app.AppCompatDelegate.Api24Impl (package-private), used only by
// BackgroundTask's library branch 2, not by the app itself.
package appcompat;

import android.os.LocaleList;

public final class Api24Impl {
    private Api24Impl() {
    }

    public static LocaleList forLanguageTags(String languageTags) {
        return LocaleList.forLanguageTags(languageTags);
    }
}
