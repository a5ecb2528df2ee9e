/*
 * Inflates the item layout and gathers its button and four text views into one holder of final,
 * typed fields, so callers read views through fields instead of looking them up by ID. inflate
 * runs the lookups in a fixed order and either returns a complete binding or throws naming the
 * first ID that was not found; it never returns a partly filled instance.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.raldarex.vpn.R;
import app.support.AppUtils;

public final class ItemBinding {
    public final LinearLayout rootLayout;
    public final AppCompatButton button;
    public final TextView textFirst, textSecond, textThird, textFourth;

    public ItemBinding(LinearLayout rootLayout, AppCompatButton button,
                        TextView textFirst, TextView textSecond, TextView textThird, TextView textFourth) {
        this.rootLayout = rootLayout;
        this.button = button;
        this.textFirst = textFirst;
        this.textSecond = textSecond;
        this.textThird = textThird;
        this.textFourth = textFourth;
    }

    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // Passing the parent with attachToRoot false lets the inflater build layout params from
        // that parent without adding the row to it; attaching the view is left to the caller.
        View root = inflater.inflate(R.layout.item, parent, false);
        int id;
        // Each failed lookup breaks out of this block with id still holding the ID just tried, so
        // the code after the block reports exactly that view.
        missingId:
        {

            id = R.id.button;
            AppCompatButton button = AppUtils.findChildViewById(root, id);
            if (button == null) break missingId;

            id = R.id.itemTextFirst;
            TextView textFirst = AppUtils.findChildViewById(root, id);
            if (textFirst == null) break missingId;

            id = R.id.itemTextSecond;
            TextView textSecond = AppUtils.findChildViewById(root, id);
            if (textSecond == null) break missingId;

            id = R.id.itemTextThird;
            TextView textThird = AppUtils.findChildViewById(root, id);
            if (textThird == null) break missingId;

            id = R.id.itemTextFourth;
            TextView textFourth = AppUtils.findChildViewById(root, id);
            if (textFourth == null) break missingId;

            return new ItemBinding((LinearLayout) root, button, textFirst, textSecond, textThird, textFourth);
        }
        String missingId = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
