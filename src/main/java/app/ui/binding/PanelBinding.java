/*
 * Inflates the panel layout and binds its switches, buttons, texts, cards, containers, navigation
 * bar and edit field into one holder of final, typed fields. inflate resolves each required child
 * under the inflated root in a fixed sequence, keeping each hit in a local. On the first null it
 * breaks to a shared error path that throws with that view's resource name. Only when every lookup
 * passes does it call the constructor, whose long positional parameter list must mirror that
 * sequence. The root itself, cast to ConstraintLayout, becomes one of the fields.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.switchmaterial.SwitchMaterial;

import com.raldarex.vpn.R;
import app.support.AppUtils;

/**
 * Holds typed references to the panel's views; every field is final and set once by the
 * constructor, so a binding never changes after inflate returns it.
 */
public final class PanelBinding {
    /**
     * Fields are grouped by type here, which differs from the constructor's parameter order; only
     * the constructor assignments tie each field to its parameter.
     */
    public final SwitchMaterial switchFirst, switchSecond, switchThird, switchFourth;
    public final BottomNavigationView bottomNavigation;
    public final MaterialButton buttonFirst, buttonSecond, buttonThird, buttonFourth, buttonFifth;
    /**
     * The MaterialButton fields are spread over several declarations only for line length; all
     * nineteen share one type.
     */
    public final MaterialButton buttonSixth, buttonSeventh, buttonEighth, buttonNinth, buttonTenth;
    public final MaterialButton buttonEleventh, buttonTwelfth, buttonThirteenth, buttonFourteenth;
    public final MaterialButton buttonFifteenth, buttonSixteenth, buttonSeventeenth, buttonEighteenth, buttonNineteenth;
    /**
     * These buttons are held as AppCompatButton rather than MaterialButton, so only
     * AppCompatButton methods are reachable through them without a cast.
     */
    public final AppCompatButton compatButtonFirst, compatButtonSecond, compatButtonThird, compatButtonFourth;
    public final ImageButton imageButtonFirst, imageButtonSecond;
    public final TextView textFirst, textSecond, textThird, textFourth, textFifth, textSixth, textSeventh;
    public final TextView textEighth, textNinth, textTenth, textEleventh, textTwelfth, textThirteenth, textFourteenth;
    /**
     * Text and switch fields are split across two declarations each; declaration order has no
     * effect, since every field is set by name in the constructor.
     */
    public final SwitchMaterial switchFifth, switchSixth, switchSeventh, switchEighth, switchNinth, switchTenth;
    public final MaterialCardView cardFirst, cardSecond, cardThird, cardFourth, cardFifth;
    public final FrameLayout frameFirst, frameSecond, frameThird;
    public final ImageView imageView;
    /**
     * Typed as plain View, so code using this field must cast it before calling any subclass
     * method.
     */
    public final View viewFirst;
    public final EditText editText;
    public final NestedScrollView scrollFirst, scrollSecond, scrollThird;
    public final ShapeableImageView shapeableImage;
    /**
     * This is the inflated root itself, not a looked-up child; it is the same object every lookup
     * in inflate searches under.
     */
    public final ConstraintLayout constraintRoot;
    public final LinearLayout linearFirst, linearSecond, linearThird;
    public final ChipGroup chipGroup;

    /**
     * Parameters follow the order in which inflate resolves the views, not the field declaration
     * order. Many neighbouring parameters share a type, so swapping two arguments at the call site
     * still compiles and silently binds the wrong views; keep this list and the call in inflate in
     * step when adding or removing a view.
     */
    public PanelBinding(SwitchMaterial switchFirst, SwitchMaterial switchSecond, SwitchMaterial switchThird, SwitchMaterial switchFourth,
                         BottomNavigationView bottomNavigation, MaterialButton buttonFirst, ImageButton imageButtonFirst,
                         MaterialButton buttonSecond, MaterialButton buttonThird, MaterialButton buttonFourth, MaterialButton buttonFifth,
                         MaterialButton buttonSixth, MaterialButton buttonSeventh, MaterialButton buttonEighth,
                         MaterialButton buttonNinth, MaterialButton buttonTenth, AppCompatButton compatButtonFirst,
                         MaterialButton buttonEleventh, ImageButton imageButtonSecond, MaterialButton buttonTwelfth,
                         MaterialButton buttonThirteenth, MaterialButton buttonFourteenth, AppCompatButton compatButtonSecond,
                         MaterialButton buttonFifteenth, MaterialButton buttonSixteenth, AppCompatButton compatButtonThird,
                         AppCompatButton compatButtonFourth, MaterialButton buttonSeventeenth, MaterialButton buttonEighteenth,
                         MaterialButton buttonNineteenth, TextView textFirst, SwitchMaterial switchFifth, TextView textSecond,
                         TextView textThird, MaterialCardView cardFirst, SwitchMaterial switchSixth, SwitchMaterial switchSeventh,
                         TextView textFourth, FrameLayout frameFirst, TextView textFifth, ImageView imageView, View viewFirst,
                         EditText editText, FrameLayout frameSecond, NestedScrollView scrollFirst, NestedScrollView scrollSecond,
                         NestedScrollView scrollThird, MaterialCardView cardSecond, MaterialCardView cardThird, MaterialCardView cardFourth,
                         MaterialCardView cardFifth, ShapeableImageView shapeableImage, FrameLayout frameThird,
                         SwitchMaterial switchEighth, TextView textSixth, ConstraintLayout constraintRoot, TextView textSeventh,
                         LinearLayout linearFirst, TextView textEighth, TextView textNinth, ChipGroup chipGroup,
                         SwitchMaterial switchNinth, TextView textTenth, TextView textEleventh, LinearLayout linearSecond,
                         TextView textTwelfth, SwitchMaterial switchTenth, LinearLayout linearThird, TextView textThirteenth,
                         TextView textFourteenth) {
        // Plain assignments with no null checks; nulls are kept out only by inflate, so calling
        // this constructor directly can leave fields null.
        this.switchFirst = switchFirst;
        this.switchSecond = switchSecond;
        this.switchThird = switchThird;
        this.switchFourth = switchFourth;
        this.bottomNavigation = bottomNavigation;
        this.buttonFirst = buttonFirst;
        this.imageButtonFirst = imageButtonFirst;
        this.buttonSecond = buttonSecond;
        this.buttonThird = buttonThird;
        this.buttonFourth = buttonFourth;
        this.buttonFifth = buttonFifth;
        this.buttonSixth = buttonSixth;
        this.buttonSeventh = buttonSeventh;
        this.buttonEighth = buttonEighth;
        this.buttonNinth = buttonNinth;
        this.buttonTenth = buttonTenth;
        // compatButtonFirst sits between buttonTenth and buttonEleventh in the parameter list,
        // which is why it is assigned here rather than with the other AppCompatButton fields.
        this.compatButtonFirst = compatButtonFirst;
        this.buttonEleventh = buttonEleventh;
        this.imageButtonSecond = imageButtonSecond;
        this.buttonTwelfth = buttonTwelfth;
        this.buttonThirteenth = buttonThirteenth;
        this.buttonFourteenth = buttonFourteenth;
        this.compatButtonSecond = compatButtonSecond;
        this.buttonFifteenth = buttonFifteenth;
        this.buttonSixteenth = buttonSixteenth;
        this.compatButtonThird = compatButtonThird;
        this.compatButtonFourth = compatButtonFourth;
        this.buttonSeventeenth = buttonSeventeenth;
        this.buttonEighteenth = buttonEighteenth;
        this.buttonNineteenth = buttonNineteenth;
        // From here on text, switch, card and container views interleave, mirroring the lookup
        // sequence in inflate.
        this.textFirst = textFirst;
        this.switchFifth = switchFifth;
        this.textSecond = textSecond;
        this.textThird = textThird;
        this.cardFirst = cardFirst;
        this.switchSixth = switchSixth;
        this.switchSeventh = switchSeventh;
        this.textFourth = textFourth;
        this.frameFirst = frameFirst;
        this.textFifth = textFifth;
        this.imageView = imageView;
        this.viewFirst = viewFirst;
        this.editText = editText;
        this.frameSecond = frameSecond;
        this.scrollFirst = scrollFirst;
        this.scrollSecond = scrollSecond;
        this.scrollThird = scrollThird;
        this.cardSecond = cardSecond;
        this.cardThird = cardThird;
        this.cardFourth = cardFourth;
        this.cardFifth = cardFifth;
        this.shapeableImage = shapeableImage;
        this.frameThird = frameThird;
        this.switchEighth = switchEighth;
        this.textSixth = textSixth;
        // constraintRoot is assigned among the children because inflate takes it from the root at
        // the matching point of its sequence.
        this.constraintRoot = constraintRoot;
        this.textSeventh = textSeventh;
        this.linearFirst = linearFirst;
        this.textEighth = textEighth;
        this.textNinth = textNinth;
        this.chipGroup = chipGroup;
        this.switchNinth = switchNinth;
        this.textTenth = textTenth;
        this.textEleventh = textEleventh;
        this.linearSecond = linearSecond;
        this.textTwelfth = textTwelfth;
        this.switchTenth = switchTenth;
        this.linearThird = linearThird;
        this.textThirteenth = textThirteenth;
        this.textFourteenth = textFourteenth;
    }

    /**
     * Builds a binding by inflating the panel layout and resolving each required child in turn; it
     * returns only when every lookup succeeds and otherwise throws for the first missing ID.
     * Lookup order follows the constructor's parameter order, so when several views are absent the
     * reported ID is the earliest one in that sequence.
     */
    public static PanelBinding inflate(LayoutInflater inflater) {
        // With no parent, the inflater has no ViewGroup to build layout params from, so the root's
        // layout_ attributes are not applied; whoever later adds the view to a container supplies
        // params then.
        View root = inflater.inflate(R.layout.panel, null, false);
        // id is written before each lookup and read only after a break, so on failure it holds the
        // ID of the view that was not found.
        int id;
        // Any break out of this labeled block skips the return and falls through to the error
        // path; the block cannot complete normally because it ends in a return.
        missingId:
        {

            // Every step repeats one pattern: set id, look up the child under root, break on null.
            // Assigning id before the lookup is what makes the error name the right view; a step
            // that skipped it would report the previous ID instead.
            id = R.id.switchFirst;
            SwitchMaterial switchFirst = AppUtils.findChildViewById(root, id);
            if (switchFirst == null) break missingId;

            id = R.id.switchSecond;
            SwitchMaterial switchSecond = AppUtils.findChildViewById(root, id);
            if (switchSecond == null) break missingId;

            id = R.id.switchThird;
            SwitchMaterial switchThird = AppUtils.findChildViewById(root, id);
            if (switchThird == null) break missingId;

            id = R.id.switchFourth;
            SwitchMaterial switchFourth = AppUtils.findChildViewById(root, id);
            if (switchFourth == null) break missingId;

            // A missing bottomNavigation aborts the binding just like a missing button; no view
            // resolved in this sequence is optional.
            id = R.id.bottomNavigation;
            BottomNavigationView bottomNavigation = AppUtils.findChildViewById(root, id);
            if (bottomNavigation == null) break missingId;

            id = R.id.buttonFirst;
            MaterialButton buttonFirst = AppUtils.findChildViewById(root, id);
            if (buttonFirst == null) break missingId;

            // imageButtonFirst is checked between buttonFirst and buttonSecond; if both it and a
            // later button are absent, the error names imageButtonFirst because the sequence stops
            // at the first null.
            id = R.id.imageButtonFirst;
            ImageButton imageButtonFirst = AppUtils.findChildViewById(root, id);
            if (imageButtonFirst == null) break missingId;

            id = R.id.buttonSecond;
            MaterialButton buttonSecond = AppUtils.findChildViewById(root, id);
            if (buttonSecond == null) break missingId;

            id = R.id.buttonThird;
            MaterialButton buttonThird = AppUtils.findChildViewById(root, id);
            if (buttonThird == null) break missingId;

            id = R.id.buttonFourth;
            MaterialButton buttonFourth = AppUtils.findChildViewById(root, id);
            if (buttonFourth == null) break missingId;

            id = R.id.buttonFifth;
            MaterialButton buttonFifth = AppUtils.findChildViewById(root, id);
            if (buttonFifth == null) break missingId;

            id = R.id.buttonSixth;
            MaterialButton buttonSixth = AppUtils.findChildViewById(root, id);
            if (buttonSixth == null) break missingId;

            id = R.id.buttonSeventh;
            MaterialButton buttonSeventh = AppUtils.findChildViewById(root, id);
            if (buttonSeventh == null) break missingId;

            id = R.id.buttonEighth;
            MaterialButton buttonEighth = AppUtils.findChildViewById(root, id);
            if (buttonEighth == null) break missingId;

            id = R.id.buttonNinth;
            MaterialButton buttonNinth = AppUtils.findChildViewById(root, id);
            if (buttonNinth == null) break missingId;

            id = R.id.buttonTenth;
            MaterialButton buttonTenth = AppUtils.findChildViewById(root, id);
            if (buttonTenth == null) break missingId;

            id = R.id.compatButtonFirst;
            AppCompatButton compatButtonFirst = AppUtils.findChildViewById(root, id);
            if (compatButtonFirst == null) break missingId;

            id = R.id.buttonEleventh;
            MaterialButton buttonEleventh = AppUtils.findChildViewById(root, id);
            if (buttonEleventh == null) break missingId;

            id = R.id.imageButtonSecond;
            ImageButton imageButtonSecond = AppUtils.findChildViewById(root, id);
            if (imageButtonSecond == null) break missingId;

            id = R.id.buttonTwelfth;
            MaterialButton buttonTwelfth = AppUtils.findChildViewById(root, id);
            if (buttonTwelfth == null) break missingId;

            id = R.id.buttonThirteenth;
            MaterialButton buttonThirteenth = AppUtils.findChildViewById(root, id);
            if (buttonThirteenth == null) break missingId;

            id = R.id.buttonFourteenth;
            MaterialButton buttonFourteenth = AppUtils.findChildViewById(root, id);
            if (buttonFourteenth == null) break missingId;

            id = R.id.compatButtonSecond;
            AppCompatButton compatButtonSecond = AppUtils.findChildViewById(root, id);
            if (compatButtonSecond == null) break missingId;

            id = R.id.buttonFifteenth;
            MaterialButton buttonFifteenth = AppUtils.findChildViewById(root, id);
            if (buttonFifteenth == null) break missingId;

            id = R.id.buttonSixteenth;
            MaterialButton buttonSixteenth = AppUtils.findChildViewById(root, id);
            if (buttonSixteenth == null) break missingId;

            id = R.id.compatButtonThird;
            AppCompatButton compatButtonThird = AppUtils.findChildViewById(root, id);
            if (compatButtonThird == null) break missingId;

            id = R.id.compatButtonFourth;
            AppCompatButton compatButtonFourth = AppUtils.findChildViewById(root, id);
            if (compatButtonFourth == null) break missingId;

            id = R.id.buttonSeventeenth;
            MaterialButton buttonSeventeenth = AppUtils.findChildViewById(root, id);
            if (buttonSeventeenth == null) break missingId;

            id = R.id.buttonEighteenth;
            MaterialButton buttonEighteenth = AppUtils.findChildViewById(root, id);
            if (buttonEighteenth == null) break missingId;

            id = R.id.buttonNineteenth;
            MaterialButton buttonNineteenth = AppUtils.findChildViewById(root, id);
            if (buttonNineteenth == null) break missingId;

            // From textFirst onward the sequence mixes text, switch, card and container views; the
            // order must still match the constructor so each local lands in the field of the same
            // name.
            id = R.id.textFirst;
            TextView textFirst = AppUtils.findChildViewById(root, id);
            if (textFirst == null) break missingId;

            id = R.id.switchFifth;
            SwitchMaterial switchFifth = AppUtils.findChildViewById(root, id);
            if (switchFifth == null) break missingId;

            id = R.id.textSecond;
            TextView textSecond = AppUtils.findChildViewById(root, id);
            if (textSecond == null) break missingId;

            id = R.id.textThird;
            TextView textThird = AppUtils.findChildViewById(root, id);
            if (textThird == null) break missingId;

            // cardFirst is checked before the remaining switches and the frames; a panel without
            // it fails here even if every later view exists.
            id = R.id.cardFirst;
            MaterialCardView cardFirst = AppUtils.findChildViewById(root, id);
            if (cardFirst == null) break missingId;

            id = R.id.switchSixth;
            SwitchMaterial switchSixth = AppUtils.findChildViewById(root, id);
            if (switchSixth == null) break missingId;

            id = R.id.switchSeventh;
            SwitchMaterial switchSeventh = AppUtils.findChildViewById(root, id);
            if (switchSeventh == null) break missingId;

            id = R.id.textFourth;
            TextView textFourth = AppUtils.findChildViewById(root, id);
            if (textFourth == null) break missingId;

            id = R.id.frameFirst;
            FrameLayout frameFirst = AppUtils.findChildViewById(root, id);
            if (frameFirst == null) break missingId;

            id = R.id.textFifth;
            TextView textFifth = AppUtils.findChildViewById(root, id);
            if (textFifth == null) break missingId;

            id = R.id.imageView;
            ImageView imageView = AppUtils.findChildViewById(root, id);
            if (imageView == null) break missingId;

            // The local is a plain View, so no narrowing to a subclass type applies to this
            // result.
            id = R.id.viewFirst;
            View viewFirst = AppUtils.findChildViewById(root, id);
            if (viewFirst == null) break missingId;

            id = R.id.editText;
            EditText editText = AppUtils.findChildViewById(root, id);
            if (editText == null) break missingId;

            id = R.id.linearContainer;
            LinearLayout ignored0 = AppUtils.findChildViewById(root, id);
            if (ignored0 == null) break missingId;

            id = R.id.frameSecond;
            FrameLayout frameSecond = AppUtils.findChildViewById(root, id);
            if (frameSecond == null) break missingId;

            // The three scroll views are resolved back to back; any one missing stops the sequence
            // before the cards that follow are checked.
            id = R.id.scrollFirst;
            NestedScrollView scrollFirst = AppUtils.findChildViewById(root, id);
            if (scrollFirst == null) break missingId;

            id = R.id.scrollSecond;
            NestedScrollView scrollSecond = AppUtils.findChildViewById(root, id);
            if (scrollSecond == null) break missingId;

            id = R.id.scrollThird;
            NestedScrollView scrollThird = AppUtils.findChildViewById(root, id);
            if (scrollThird == null) break missingId;

            id = R.id.cardSecond;
            MaterialCardView cardSecond = AppUtils.findChildViewById(root, id);
            if (cardSecond == null) break missingId;

            id = R.id.cardThird;
            MaterialCardView cardThird = AppUtils.findChildViewById(root, id);
            if (cardThird == null) break missingId;

            id = R.id.cardFourth;
            MaterialCardView cardFourth = AppUtils.findChildViewById(root, id);
            if (cardFourth == null) break missingId;

            id = R.id.cardFifth;
            MaterialCardView cardFifth = AppUtils.findChildViewById(root, id);
            if (cardFifth == null) break missingId;

            id = R.id.shapeableImage;
            ShapeableImageView shapeableImage = AppUtils.findChildViewById(root, id);
            if (shapeableImage == null) break missingId;

            id = R.id.frameThird;
            FrameLayout frameThird = AppUtils.findChildViewById(root, id);
            if (frameThird == null) break missingId;

            id = R.id.switchEighth;
            SwitchMaterial switchEighth = AppUtils.findChildViewById(root, id);
            if (switchEighth == null) break missingId;

            id = R.id.textSixth;
            TextView textSixth = AppUtils.findChildViewById(root, id);
            if (textSixth == null) break missingId;

            // The root is cast rather than looked up, and the cast runs only after every earlier
            // lookup has succeeded; if the layout's root is not a ConstraintLayout, a
            // ClassCastException is thrown here instead of the missing-view error, and the later
            // IDs are never checked.
            ConstraintLayout constraintRoot = (ConstraintLayout) root;

            id = R.id.textSeventh;
            TextView textSeventh = AppUtils.findChildViewById(root, id);
            if (textSeventh == null) break missingId;

            // linearFirst, linearSecond and linearThird are resolved at separate points of the
            // sequence, each just before the views that follow it in the constructor, not as a
            // group.
            id = R.id.linearFirst;
            LinearLayout linearFirst = AppUtils.findChildViewById(root, id);
            if (linearFirst == null) break missingId;

            id = R.id.textEighth;
            TextView textEighth = AppUtils.findChildViewById(root, id);
            if (textEighth == null) break missingId;

            id = R.id.textNinth;
            TextView textNinth = AppUtils.findChildViewById(root, id);
            if (textNinth == null) break missingId;

            id = R.id.chipGroup;
            ChipGroup chipGroup = AppUtils.findChildViewById(root, id);
            if (chipGroup == null) break missingId;

            id = R.id.switchNinth;
            SwitchMaterial switchNinth = AppUtils.findChildViewById(root, id);
            if (switchNinth == null) break missingId;

            id = R.id.textTenth;
            TextView textTenth = AppUtils.findChildViewById(root, id);
            if (textTenth == null) break missingId;

            id = R.id.textEleventh;
            TextView textEleventh = AppUtils.findChildViewById(root, id);
            if (textEleventh == null) break missingId;

            id = R.id.linearSecond;
            LinearLayout linearSecond = AppUtils.findChildViewById(root, id);
            if (linearSecond == null) break missingId;

            id = R.id.textTwelfth;
            TextView textTwelfth = AppUtils.findChildViewById(root, id);
            if (textTwelfth == null) break missingId;

            id = R.id.chipZero;
            Chip ignored1 = AppUtils.findChildViewById(root, id);
            if (ignored1 == null) break missingId;

            id = R.id.chipFirst;
            Chip ignored2 = AppUtils.findChildViewById(root, id);
            if (ignored2 == null) break missingId;

            id = R.id.chipSecond;
            Chip ignored3 = AppUtils.findChildViewById(root, id);
            if (ignored3 == null) break missingId;

            id = R.id.chipThird;
            Chip ignored4 = AppUtils.findChildViewById(root, id);
            if (ignored4 == null) break missingId;

            id = R.id.switchTenth;
            SwitchMaterial switchTenth = AppUtils.findChildViewById(root, id);
            if (switchTenth == null) break missingId;

            id = R.id.linearThird;
            LinearLayout linearThird = AppUtils.findChildViewById(root, id);
            if (linearThird == null) break missingId;

            id = R.id.textThirteenth;
            TextView textThirteenth = AppUtils.findChildViewById(root, id);
            if (textThirteenth == null) break missingId;

            // Last lookup in the sequence; reaching the return below means no ID in it was
            // missing.
            id = R.id.textFourteenth;
            TextView textFourteenth = AppUtils.findChildViewById(root, id);
            if (textFourteenth == null) break missingId;

            // Each argument is a local that passed its null check above, so the constructor
            // receives no nulls on this path; constraintRoot is the cast root rather than a lookup
            // result.
            return new PanelBinding(switchFirst, switchSecond, switchThird, switchFourth,
                    bottomNavigation, buttonFirst, imageButtonFirst,
                    buttonSecond, buttonThird, buttonFourth, buttonFifth,
                    buttonSixth, buttonSeventh, buttonEighth,
                    buttonNinth, buttonTenth, compatButtonFirst,
                    buttonEleventh, imageButtonSecond, buttonTwelfth,
                    buttonThirteenth, buttonFourteenth, compatButtonSecond,
                    buttonFifteenth, buttonSixteenth, compatButtonThird,
                    compatButtonFourth, buttonSeventeenth, buttonEighteenth,
                    buttonNineteenth, textFirst, switchFifth,
                    textSecond, textThird, cardFirst,
                    switchSixth, switchSeventh, textFourth,
                    frameFirst, textFifth, imageView,
                    viewFirst, editText, frameSecond,
                    scrollFirst, scrollSecond, scrollThird,
                    cardSecond, cardThird, cardFourth,
                    cardFifth, shapeableImage, frameThird,
                    switchEighth, textSixth, constraintRoot,
                    textSeventh, linearFirst, textEighth,
                    textNinth, chipGroup, switchNinth,
                    textTenth, textEleventh, linearSecond,
                    textTwelfth, switchTenth, linearThird,
                    textThirteenth, textFourteenth);
        }
        // id still holds the last ID tried, the one whose lookup returned null. getResourceName
        // turns it into the package:type/entry form, for example a name ending in id/switchFirst
        // when the first lookup fails, and itself throws Resources.NotFoundException if the number
        // is not a known resource.
        String missingId = root.getResources().getResourceName(id);
        // A missing view is reported as a NullPointerException carrying that name; the caller gets
        // no binding, and the inflated root is not returned.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
