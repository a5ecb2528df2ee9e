/*
 * Defers one of three view actions that take an integer, chosen by kind: reporting a font
 * retrieval failure code, setting a side sheet's state, or scrolling a NestedScrollView through
 * MainActivity.
 */
package app.tasks;

import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;

import com.raldarex.vpn.MainActivity;
import com.google.android.material.sidesheet.SideSheetBehavior;

public final class ViewActionRunnable implements Runnable {

	public final int kind;
	public final Object target;
	public final int value;

	/**
	 * The parameters arrive as target, value, kind; kinds 0 and 1 pick the font and side-sheet
	 * branches, and every other kind scrolls.
	 */
	public ViewActionRunnable(Object object, int value, int kind) {
		this.kind = kind;
	    this.target = object;
	    this.value = value;
	}

	@Override
	public final void run() {
		switch (this.kind) {

		 case 0:
	            ((ResourcesCompat.FontCallback)this.target).onFontRetrievalFailed(this.value);
	            break;

        case 1:
           SideSheetBehavior behavior = (SideSheetBehavior)this.target;
           // setState settles the sheet view into the state, or only records the state while the
           // sheet view is not available.
           behavior.setState(this.value);

            break;
		      
	    default:
               MainActivity.scrollToPosition((NestedScrollView)this.target, this.value);
	        break;
		  }
      }
      
}
