package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import c.m0_2;
import c.o0_2;

import com.galvetro.moko.R;

import o0.b_2;
import o0.c_2;

/**
 * Binding for R.layout.fragment_tutorial_image: a FrameLayout root with one required image.
 */
public final class FragmentTutorialImageBinding implements b_2 {
  @m0_2
  private final FrameLayout rootView;

  @m0_2
  public final ImageView tutorialFragmentImageView;

  private FragmentTutorialImageBinding(@m0_2 FrameLayout rootView,
      @m0_2 ImageView tutorialFragmentImageView) {
    this.rootView = rootView;
    this.tutorialFragmentImageView = tutorialFragmentImageView;
  }

  @Override
  @m0_2
  public FrameLayout a() {
    return rootView;
  }

  @m0_2
  public static FragmentTutorialImageBinding inflate(@m0_2 LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @m0_2
  public static FragmentTutorialImageBinding inflate(@m0_2 LayoutInflater inflater,
      @o0_2 ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout params only. Attaching with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_tutorial_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @m0_2
  public static FragmentTutorialImageBinding bind(@m0_2 View rootView) {
    // Breaks out with the id of the missing view.
    int id;
    missingId: {
      id = R.id.tutorial_fragment_image_view;
      ImageView tutorialFragmentImageView = c_2.a(rootView, id);
      if (tutorialFragmentImageView == null) {
        break missingId;
      }

      return new FragmentTutorialImageBinding((FrameLayout) rootView, tutorialFragmentImageView);
    }
    // Reached only when tutorial_fragment_image_view is absent, so the message always names that
    // id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
