/*
 * Binds the activity_find_location_guide layout to its close image, confirm button and overlay
 * image. inflate creates the tree and passes the root to bind, which looks up the three children
 * in order and throws naming the first one absent. The root is exposed twice, through getRoot and
 * through the rootLayout field, and both point at the same ConstraintLayout.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvetro.moko.R;

public final class FindLocationGuideBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView btnCloseGuideActivity;

    @NonNull
    public final Button btnUnderstandAndDoNotShowAgain;

    @NonNull
    public final ImageView imgOverlay;

    /**
     * Not looked up by id: bind sets it from the root itself, so it is the same object getRoot
     * returns.
     */
    @NonNull
    public final ConstraintLayout rootLayout;

    private FindLocationGuideBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView btnCloseGuideActivity,
            @NonNull Button btnUnderstandAndDoNotShowAgain, @NonNull ImageView imgOverlay,
            @NonNull ConstraintLayout rootLayout) {
        this.rootView = rootView;
        this.btnCloseGuideActivity = btnCloseGuideActivity;
        this.btnUnderstandAndDoNotShowAgain = btnUnderstandAndDoNotShowAgain;
        this.imgOverlay = imgOverlay;
        this.rootLayout = rootLayout;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FindLocationGuideBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FindLocationGuideBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // A true attachToParent needs a non-null parent, or addView throws NullPointerException;
        // bind always receives the layout root, not parent.
        View root = inflater.inflate(R.layout.activity_find_location_guide, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FindLocationGuideBinding bind(@NonNull View rootView) {
        // A missing child view breaks out with its id for the error below.
        int id;
        missingId: {
            id = R.id.btnCloseGuideActivity;
            ImageView btnCloseGuideActivity = ViewBindings.findChildViewById(rootView, id);
            if (btnCloseGuideActivity == null) {
                break missingId;
            }

            id = R.id.btnUnderstandAndDoNotShowAgain;
            Button btnUnderstandAndDoNotShowAgain = ViewBindings.findChildViewById(rootView, id);
            if (btnUnderstandAndDoNotShowAgain == null) {
                break missingId;
            }

            id = R.id.imgOverlay;
            ImageView imgOverlay = ViewBindings.findChildViewById(rootView, id);
            if (imgOverlay == null) {
                break missingId;
            }

            // The root cast happens only after all three lookups succeed, so a wrongly typed root
            // with a missing child reports the missing id rather than a ClassCastException.
            ConstraintLayout rootLayout = (ConstraintLayout) rootView;

            return new FindLocationGuideBinding((ConstraintLayout) rootView, btnCloseGuideActivity,
                    btnUnderstandAndDoNotShowAgain, imgOverlay, rootLayout);
        }
        // id holds whichever lookup failed, for example R.id.imgOverlay when only the overlay is
        // absent, and getResourceName turns it into its package:type/entry name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
