package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import c.m0_2;
import c.o0_2;

import com.galvetro.moko.R;
import com.galvetro.sdk.views.ResizeableTextView;

import o0.b_2;
import o0.c_2;

/**
 * Binding for R.layout.item_search. imgHeaderExpander, imgHeaderIcon, layoutHeader and
 * txtHeaderTitle are the same R.id constants that ItemSearchHeaderBinding requires, so renaming
 * one in a layout affects both bindings.
 */
public final class ItemSearchBinding implements b_2 {
  @m0_2
  private final LinearLayout rootView;

  @m0_2
  public final ImageView imgHeaderExpander;

  @m0_2
  public final ImageView imgHeaderIcon;

  @m0_2
  public final ConstraintLayout layoutHeader;

  @m0_2
  public final RecyclerView rvPois;

  @m0_2
  public final ResizeableTextView txtHeaderTitle;

  private ItemSearchBinding(@m0_2 LinearLayout rootView, @m0_2 ImageView imgHeaderExpander,
      @m0_2 ImageView imgHeaderIcon, @m0_2 ConstraintLayout layoutHeader,
      @m0_2 RecyclerView rvPois, @m0_2 ResizeableTextView txtHeaderTitle) {
    this.rootView = rootView;
    this.imgHeaderExpander = imgHeaderExpander;
    this.imgHeaderIcon = imgHeaderIcon;
    this.layoutHeader = layoutHeader;
    this.rvPois = rvPois;
    this.txtHeaderTitle = txtHeaderTitle;
  }

  @Override
  @m0_2
  public LinearLayout a() {
    return rootView;
  }

  @m0_2
  public static ItemSearchBinding inflate(@m0_2 LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout params, and addView attaches afterwards. attachToParent true
   * with a null parent throws.
   */
  @m0_2
  public static ItemSearchBinding inflate(@m0_2 LayoutInflater inflater,
      @o0_2 ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @m0_2
  public static ItemSearchBinding bind(@m0_2 View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The first missing id in this order is the one reported, even when others are missing too.
    missingId: {
      id = R.id.imgHeaderExpander;
      ImageView imgHeaderExpander = c_2.a(rootView, id);
      if (imgHeaderExpander == null) {
        break missingId;
      }

      id = R.id.imgHeaderIcon;
      ImageView imgHeaderIcon = c_2.a(rootView, id);
      if (imgHeaderIcon == null) {
        break missingId;
      }

      id = R.id.layoutHeader;
      ConstraintLayout layoutHeader = c_2.a(rootView, id);
      if (layoutHeader == null) {
        break missingId;
      }

      id = R.id.rvPois;
      RecyclerView rvPois = c_2.a(rootView, id);
      if (rvPois == null) {
        break missingId;
      }

      id = R.id.txtHeaderTitle;
      ResizeableTextView txtHeaderTitle = c_2.a(rootView, id);
      if (txtHeaderTitle == null) {
        break missingId;
      }

      // The LinearLayout cast happens after all five children were found, so a wrong root type
      // fails with ClassCastException.
      return new ItemSearchBinding((LinearLayout) rootView, imgHeaderExpander, imgHeaderIcon,
          layoutHeader, rvPois, txtHeaderTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
