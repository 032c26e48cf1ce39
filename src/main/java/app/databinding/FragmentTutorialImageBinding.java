/*
 * Wraps the fragment_tutorial_image layout: a FrameLayout root with one ImageView, reachable
 * through tutorialFragmentImageView once bind has confirmed it exists.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvetro.moko.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentTutorialImageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView tutorialFragmentImageView;

  private FragmentTutorialImageBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView tutorialFragmentImageView) {
    this.rootView = rootView;
    this.tutorialFragmentImageView = tutorialFragmentImageView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTutorialImageBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation with no parent, so no container layout params are applied to the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTutorialImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout params only; attachToRoot false keeps the returned view as the
    // layout root.
    View root = inflater.inflate(R.layout.fragment_tutorial_image, parent, false);
    if (attachToParent) {
      // Calls addView on parent directly, so parent must be non-null when attaching.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTutorialImageBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the missing view.
    int id;
    // With a single lookup, any break here means tutorial_fragment_image_view was not found.
    missingId: {
      id = R.id.tutorial_fragment_image_view;
      ImageView tutorialFragmentImageView = ViewBindings.findChildViewById(rootView, id);
      if (tutorialFragmentImageView == null) {
        break missingId;
      }

      // The cast to FrameLayout runs after the lookup, so a wrongly typed root throws
      // ClassCastException.
      return new FragmentTutorialImageBinding((FrameLayout) rootView, tutorialFragmentImageView);
    }
    // getResourceName turns the id into a name such as package:id/tutorial_fragment_image_view for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
