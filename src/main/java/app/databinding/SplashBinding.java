/*
 * Binds the activity_splash layout: inflate builds the tree, and bind casts the root to
 * ConstraintLayout, requires a progressBar descendant, and throws naming that id when it is
 * absent.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvetro.moko.R;

public final class SplashBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Same object as rootView, taken from the root cast, so getRoot and this field return one
     * view.
     */
    @NonNull
    public final ConstraintLayout containerLayout;

    @NonNull
    public final ProgressBar progressBar;

    private SplashBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout containerLayout, @NonNull ProgressBar progressBar) {
        this.rootView = rootView;
        this.containerLayout = containerLayout;
        this.progressBar = progressBar;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SplashBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SplashBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the returned View is the layout root; attaching is done by
        // hand, and a true attachToParent with a null parent throws NullPointerException.
        View root = inflater.inflate(R.layout.activity_splash, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SplashBinding bind(@NonNull View rootView) {
        // A missing child view breaks out with its id for the error below.
        int id;
        missingId: {
            // Cast before the lookup, so a root of another type throws ClassCastException even
            // when progressBar is present.
            ConstraintLayout containerLayout = (ConstraintLayout) rootView;

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            return new SplashBinding((ConstraintLayout) rootView, containerLayout, progressBar);
        }
        // id can only be R.id.progressBar here, the one lookup in the block.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
