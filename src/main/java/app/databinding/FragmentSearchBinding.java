/*
 * Binds the fragment_search layout, a FrameLayout root holding a TextView and a RecyclerView, to
 * final fields. inflate builds the view tree and passes its root to bind. bind looks up both
 * children and throws if either is absent.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvetro.moko.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentSearchBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView notFoundText;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Private; bind is the sole caller and supplies only non-null views.
   */
  private FragmentSearchBinding(@NonNull FrameLayout rootView, @NonNull TextView notFoundText,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.notFoundText = notFoundText;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflated root, not the parent, is handed to bind; attaching
    // happens afterwards only if asked.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // If not_found_text is missing, the break comes before recycler_view is even searched, so the
    // message names not_found_text alone.
    missingId: {
      id = R.id.not_found_text;
      TextView notFoundText = ViewBindings.findChildViewById(rootView, id);
      if (notFoundText == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a FrameLayout, even though both children were
      // found.
      return new FragmentSearchBinding((FrameLayout) rootView, notFoundText, recyclerView);
    }
    // Converts the failed id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
