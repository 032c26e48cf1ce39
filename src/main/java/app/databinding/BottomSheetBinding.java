/*
 * Ties the bottom_sheet layout to typed references, so callers reach its views without repeated
 * lookups. Either inflate overload builds the view tree and passes its root to bind. bind casts
 * the root, then looks up fifteen child ids in a fixed order, and throws at the first one that is
 * absent. When every lookup succeeds, bind builds the binding through the private constructor. All
 * fields are final and set once, so they point at the views present at bind time; a view replaced
 * later is not seen through this object.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvetro.moko.R;
import com.galvetro.sdk.views.ResizeableButton;
import com.galvetro.sdk.views.ResizeableTextView;

public final class BottomSheetBinding implements ViewBinding {
    /**
     * Returned by getRoot; bind casts whatever view it receives to ConstraintLayout, so a root of
     * any other type fails with ClassCastException.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Not found by id: bind takes it from the same root cast, so it is the very object getRoot
     * returns, and changes through either reference affect one view.
     */
    @NonNull
    public final ConstraintLayout contentLayout;

    @NonNull
    public final ImageButton btnCloseBottomSheet;

    @NonNull
    public final ImageButton btnShare;

    @NonNull
    public final ResizeableButton btnSheetNavigate;

    @NonNull
    public final Guideline guideline;

    @NonNull
    public final Guideline guidelineVerticalMid;

    @NonNull
    public final ImageView imageviewPhoneCall;

    @NonNull
    public final ImageView imgSheetPoiImg;

    @NonNull
    public final ResizeableTextView textviewHoursLabel;

    @NonNull
    public final ResizeableTextView textviewHoursValue;

    @NonNull
    public final ResizeableTextView textviewLocationLabel;

    @NonNull
    public final ResizeableTextView textviewPhoneLabel;

    @NonNull
    public final ResizeableTextView textviewPhoneValue;

    @NonNull
    public final ResizeableTextView txtSheetPoiAddress;

    @NonNull
    public final ResizeableTextView txtSheetPoiCategory;

    @NonNull
    public final ResizeableTextView txtSheetPoiName;

    /**
     * Private, so instances come only from bind, which has already null-checked every argument; it
     * only stores them.
     */
    private BottomSheetBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout contentLayout,
            @NonNull ImageButton btnCloseBottomSheet, @NonNull ImageButton btnShare,
            @NonNull ResizeableButton btnSheetNavigate, @NonNull Guideline guideline,
            @NonNull Guideline guidelineVerticalMid, @NonNull ImageView imageviewPhoneCall,
            @NonNull ImageView imgSheetPoiImg, @NonNull ResizeableTextView textviewHoursLabel,
            @NonNull ResizeableTextView textviewHoursValue,
            @NonNull ResizeableTextView textviewLocationLabel,
            @NonNull ResizeableTextView textviewPhoneLabel,
            @NonNull ResizeableTextView textviewPhoneValue,
            @NonNull ResizeableTextView txtSheetPoiAddress,
            @NonNull ResizeableTextView txtSheetPoiCategory,
            @NonNull ResizeableTextView txtSheetPoiName) {
        this.rootView = rootView;
        this.contentLayout = contentLayout;
        this.btnCloseBottomSheet = btnCloseBottomSheet;
        this.btnShare = btnShare;
        this.btnSheetNavigate = btnSheetNavigate;
        this.guideline = guideline;
        this.guidelineVerticalMid = guidelineVerticalMid;
        this.imageviewPhoneCall = imageviewPhoneCall;
        this.imgSheetPoiImg = imgSheetPoiImg;
        this.textviewHoursLabel = textviewHoursLabel;
        this.textviewHoursValue = textviewHoursValue;
        this.textviewLocationLabel = textviewLocationLabel;
        this.textviewPhoneLabel = textviewPhoneLabel;
        this.textviewPhoneValue = textviewPhoneValue;
        this.txtSheetPoiAddress = txtSheetPoiAddress;
        this.txtSheetPoiCategory = txtSheetPoiCategory;
        this.txtSheetPoiName = txtSheetPoiName;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent the inflater has nothing to derive LayoutParams from, so the root's layout_
     * attributes are dropped and the tree is left detached for the caller to place.
     */
    @NonNull
    public static BottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BottomSheetBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater build LayoutParams from it
        // without adding the view, and keeps the returned View the layout root rather than parent;
        // attaching is done by hand below.
        View root = inflater.inflate(R.layout.bottom_sheet, parent, false);
        // A true attachToParent with a null parent throws NullPointerException at addView, so
        // callers must pair the two.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attach, so a missing child throws only after the root has already
        // been added to parent.
        return bind(root);
    }

    /**
     * Checks run in the order written and stop at the first gap; for example, a root lacking both
     * btnShare and txtSheetPoiName fails naming btnShare.
     */
    @NonNull
    public static BottomSheetBinding bind(@NonNull View rootView) {
        // A missing child view breaks out with its id for the error below.
        int id;
        missingId: {
            // This cast comes before any lookup, so a root of the wrong type throws
            // ClassCastException even when every child id is present.
            ConstraintLayout contentLayout = (ConstraintLayout) rootView;

            id = R.id.btnCloseBottomSheet;
            // findChildViewById searches the root's descendants and its generic result is cast on
            // assignment, so a view with this id but of another class throws ClassCastException
            // instead of the missing-id error.
            ImageButton btnCloseBottomSheet = ViewBindings.findChildViewById(rootView, id);
            if (btnCloseBottomSheet == null) {
                break missingId;
            }

            id = R.id.btnShare;
            ImageButton btnShare = ViewBindings.findChildViewById(rootView, id);
            if (btnShare == null) {
                break missingId;
            }

            id = R.id.btnSheetNavigate;
            ResizeableButton btnSheetNavigate = ViewBindings.findChildViewById(rootView, id);
            if (btnSheetNavigate == null) {
                break missingId;
            }

            id = R.id.guideline;
            Guideline guideline = ViewBindings.findChildViewById(rootView, id);
            if (guideline == null) {
                break missingId;
            }

            id = R.id.guideline_vertical_mid;
            Guideline guidelineVerticalMid = ViewBindings.findChildViewById(rootView, id);
            if (guidelineVerticalMid == null) {
                break missingId;
            }

            id = R.id.imageview_phone_call;
            ImageView imageviewPhoneCall = ViewBindings.findChildViewById(rootView, id);
            if (imageviewPhoneCall == null) {
                break missingId;
            }

            id = R.id.imgSheetPoiImg;
            ImageView imgSheetPoiImg = ViewBindings.findChildViewById(rootView, id);
            if (imgSheetPoiImg == null) {
                break missingId;
            }

            id = R.id.textview_hours_label;
            ResizeableTextView textviewHoursLabel = ViewBindings.findChildViewById(rootView, id);
            if (textviewHoursLabel == null) {
                break missingId;
            }

            id = R.id.textview_hours_value;
            ResizeableTextView textviewHoursValue = ViewBindings.findChildViewById(rootView, id);
            if (textviewHoursValue == null) {
                break missingId;
            }

            id = R.id.textview_location_label;
            ResizeableTextView textviewLocationLabel = ViewBindings.findChildViewById(rootView, id);
            if (textviewLocationLabel == null) {
                break missingId;
            }

            id = R.id.textview_phone_label;
            ResizeableTextView textviewPhoneLabel = ViewBindings.findChildViewById(rootView, id);
            if (textviewPhoneLabel == null) {
                break missingId;
            }

            id = R.id.textview_phone_value;
            ResizeableTextView textviewPhoneValue = ViewBindings.findChildViewById(rootView, id);
            if (textviewPhoneValue == null) {
                break missingId;
            }

            id = R.id.txtSheetPoiAddress;
            ResizeableTextView txtSheetPoiAddress = ViewBindings.findChildViewById(rootView, id);
            if (txtSheetPoiAddress == null) {
                break missingId;
            }

            id = R.id.txtSheetPoiCategory;
            ResizeableTextView txtSheetPoiCategory = ViewBindings.findChildViewById(rootView, id);
            if (txtSheetPoiCategory == null) {
                break missingId;
            }

            id = R.id.txtSheetPoiName;
            ResizeableTextView txtSheetPoiName = ViewBindings.findChildViewById(rootView, id);
            if (txtSheetPoiName == null) {
                break missingId;
            }

            // Reached only when every lookup above succeeded, so each constructor argument is
            // non-null.
            return new BottomSheetBinding((ConstraintLayout) rootView, contentLayout,
                    btnCloseBottomSheet, btnShare, btnSheetNavigate, guideline,
                    guidelineVerticalMid, imageviewPhoneCall, imgSheetPoiImg, textviewHoursLabel,
                    textviewHoursValue, textviewLocationLabel, textviewPhoneLabel,
                    textviewPhoneValue, txtSheetPoiAddress, txtSheetPoiCategory, txtSheetPoiName);
        }
        // id still holds the lookup that failed; getResourceName turns it into its
        // package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // An unchecked NullPointerException is what callers get for a layout lacking a required
        // view, so nothing forces them to handle it.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
