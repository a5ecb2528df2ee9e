package app.tasks;

import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.raldarex.vpn.MainActivity;
import com.google.android.material.sidesheet.SideSheetBehavior;

public final class ViewActionRunnable implements Runnable {

	public final int kind;
	public final Object target;
	public final int value;

	/**
	 * Parameters come in the order (target, value, kind), so value precedes kind.
	 */
	public ViewActionRunnable(Object object, int value, int kind) {
		this.kind = kind;
	    this.target = object;
	    this.value = value;
	}

	@Override
	public final void run() {
		// Any kind other than 0 or 1 scrolls a NestedScrollView.
		switch (this.kind) {

		 case 0:
	            ((ViewCallback)this.target).onFontRetrievalFailed(this.value);
	            break;

        case 1:
           SideSheetBehavior behavior = (SideSheetBehavior)this.target;
           View sheetView = (View)behavior.viewRef.get();
           // When the sheet view is no longer available, settling is skipped and the action does
           // nothing.
           if (sheetView != null) {
        	   behavior.startSettling(sheetView, this.value, false);
           }

            break;
		      
	    default:
               MainActivity.scrollToPosition((NestedScrollView)this.target, this.value);
	        break;
		  }
      }
      
}
