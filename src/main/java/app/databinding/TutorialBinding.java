/*
 * Binds the activity_tutorial layout to its single ViewPager: inflate builds the tree and passes
 * the root to bind, which requires the tutorial_viewpager id and throws naming it when absent.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvetro.moko.R;

public final class TutorialBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ViewPager tutorialViewpager;

    private TutorialBinding(@NonNull FrameLayout rootView, @NonNull ViewPager tutorialViewpager) {
        this.rootView = rootView;
        this.tutorialViewpager = tutorialViewpager;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TutorialBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TutorialBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent supplies LayoutParams without being attached to; a true attachToParent with a
        // null parent throws NullPointerException.
        View root = inflater.inflate(R.layout.activity_tutorial, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TutorialBinding bind(@NonNull View rootView) {
        // A missing child view breaks out with its id for the error below.
        int id;
        missingId: {
            id = R.id.tutorial_viewpager;
            // findChildViewById searches only below the root, so a root carrying this id itself
            // does not count, and a root that is not a ViewGroup reports the id as missing.
            ViewPager tutorialViewpager = ViewBindings.findChildViewById(rootView, id);
            if (tutorialViewpager == null) {
                break missingId;
            }

            // The FrameLayout cast comes after the lookup, so only a root that holds the pager can
            // fail with ClassCastException.
            return new TutorialBinding((FrameLayout) rootView, tutorialViewpager);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
