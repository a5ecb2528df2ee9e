// Stand-in for androidx.appcompat.app.AppCompatDelegate's private statics (sActivityDelegates,
// sRequestedAppLocales, sIsFrameworkSyncChecked), used only by BackgroundTask's library branch 2, not by the app itself.
package g;

import java.util.ArrayList;
import java.util.Collection;

public class q_2 {
    public static final Collection<Object> l = new ArrayList<>();
    public static L.f_2 h_2;
    public static boolean k;
}
