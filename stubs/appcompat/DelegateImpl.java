// Stand-in for androidx.appcompat.app.AppCompatDelegateImpl.mContext (package-private), used only by
// BackgroundTask's library branch 2, not by the app itself.
package appcompat;

import android.content.Context;

public class DelegateImpl extends DelegateStatics {
    public Context context;
}
