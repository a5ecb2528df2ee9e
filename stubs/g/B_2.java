// Stand-in for androidx.appcompat.app.AppCompatDelegateImpl.mContext (package-private), used only by
// BackgroundTask's library branch 2, not by the app itself.
package g;

import android.content.Context;

public class B_2 extends q_2 {
    public Context p;
}
