// Stand-in for androidx.appcompat.app.AppCompatDelegate's private statics (sActivityDelegates,
// sRequestedAppLocales, sIsFrameworkSyncChecked), used only by BackgroundTask's library branch 2, not by the app itself.
package appcompat;

import java.util.ArrayList;
import java.util.Collection;

public class DelegateStatics {
    public static final Collection<Object> activityDelegates = new ArrayList<>();
    public static locale.CompatLocaleList requestedAppLocales;
    public static boolean frameworkSyncChecked;
}
