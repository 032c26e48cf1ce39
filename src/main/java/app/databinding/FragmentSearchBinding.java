package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import c.m0_2;
import c.o0_2;

import com.galvetro.moko.R;

import o0.b_2;
import o0.c_2;

/**
 * Holds the two required children of R.layout.fragment_search and its FrameLayout root.
 */
public final class FragmentSearchBinding implements b_2 {
  @m0_2
  private final FrameLayout rootView;

  @m0_2
  public final TextView notFoundText;

  @m0_2
  public final RecyclerView recyclerView;

  private FragmentSearchBinding(@m0_2 FrameLayout rootView, @m0_2 TextView notFoundText,
      @m0_2 RecyclerView recyclerView) {
    this.rootView = rootView;
    this.notFoundText = notFoundText;
    this.recyclerView = recyclerView;
  }

  @Override
  @m0_2
  public FrameLayout a() {
    return rootView;
  }

  @m0_2
  public static FragmentSearchBinding inflate(@m0_2 LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @m0_2
  public static FragmentSearchBinding inflate(@m0_2 LayoutInflater inflater,
      @o0_2 ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @m0_2
  public static FragmentSearchBinding bind(@m0_2 View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // notFoundText is checked first, so if both ids are missing, the error names not_found_text.
    missingId: {
      id = R.id.not_found_text;
      TextView notFoundText = c_2.a(rootView, id);
      if (notFoundText == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = c_2.a(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // A root that is not a FrameLayout throws ClassCastException here, after both children were
      // found.
      return new FragmentSearchBinding((FrameLayout) rootView, notFoundText, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
